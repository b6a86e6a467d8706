package futura.android.replicador.br.controle;

/**
 * How the replication reaches the server: the user (the device's token) and the server address.
 */
public class ReplicadorConfig {

	public String Usuario;

	public String Servidor;

	public int Porta;
}
