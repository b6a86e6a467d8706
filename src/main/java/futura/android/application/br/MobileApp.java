package futura.android.application.br;

import android.app.Application;
import android.content.Context;

import futura.android.basedados.br.BaseDadosConstante;
import futura.android.replicador.br.controle.ReplicadorConfig;

/**
 * Base of the app's Application: the singleton that hands out the context, the database
 * description and the theme.
 */
public abstract class MobileApp extends Application {

	private static MobileApp mInstance;

	public static MobileApp getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public Context getAppContext() {
		return getApplicationContext();
	}

	/**
	 * Name of the database file and the entities whose tables it holds.
	 */
	public abstract BaseDadosConstante getBaseDadosConstante();

	/**
	 * How the replication reaches the server; the app gives its own.
	 */
	public ReplicadorConfig getConfig() {
		return new ReplicadorConfig();
	}

	/**
	 * The theme the manifest gives the application.
	 */
	public int getThemes() {
		return getApplicationInfo().theme;
	}
}
