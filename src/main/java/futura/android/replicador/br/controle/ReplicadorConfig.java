package futura.android.replicador.br.controle;

import com.embarcadero.javaandroid.DSRESTConnection;

/**
 * How the replication reaches the server: the user (the device's token) and the server address.
 */
public class ReplicadorConfig {

	public String Usuario;

	public String Servidor;

	public int Porta;

	/**
	 * A connection to the server as this user (the token is also the password).
	 */
	public DSRESTConnection getConnection() {
		DSRESTConnection connection = new DSRESTConnection();
		connection.setHost(Servidor);
		connection.setPort(Porta);
		connection.setUserName(Usuario);
		connection.setPassword(Usuario);
		return connection;
	}
}
