package br.com.renlavio.ponto.Application;

import android.util.Log;

import br.com.renlavio.ponto.Cadastro.CadastroFuncionarioReconFacial;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.Email;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.Cadastro.RepnBatida;
import br.com.renlavio.ponto.constantes.ConstantesPonto;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDadosConstante;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.util.br.FuncoesUteis;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * The app: its database, the REP this device acts as (the first row of table repn) and how it
 * reaches the server.
 */
public class FuturaMobilePontoApplication extends MobileApp {

	/**
	 * When the app was started, in milliseconds.
	 */
	public static Long DataHoraAbertura;

	private static final BaseDadosConstante BASE_DADOS = new BaseDadosConstante("futura_ponto.db",
			Repn.class, RepnBatida.class, Email.class, CadastroPontoFuncionario.class, CadastroPontoEmpresa.class,
			CadastroPontoEndereco.class, CadastroFuncionarioReconFacial.class);

	private Repn mRepn;

	@Override
	public void onCreate() {
		super.onCreate();
		DataHoraAbertura = System.currentTimeMillis();
		Loader.load(opencv_java.class);
	}

	@Override
	public BaseDadosConstante getBaseDadosConstante() {
		return BASE_DADOS;
	}

	/**
	 * The REP as last loaded; an empty one (id 0) while none is stored.
	 */
	public static Repn getRepn() {
		FuturaMobilePontoApplication app = (FuturaMobilePontoApplication) getInstance();
		return app.mRepn != null ? app.mRepn : getRepnRefresh();
	}

	/**
	 * Loads the REP again from the database.
	 */
	public static Repn getRepnRefresh() {
		Repn repn = new Repn();
		try {
			repn.LoadDB("SELECT * FROM REPN LIMIT 1", new String[0]);
		} catch (Exception e) {
			Log.e("FuturaMobilePonto", "Erro ao carregar o REP", e);
		}
		((FuturaMobilePontoApplication) getInstance()).mRepn = repn;
		return repn;
	}

	/**
	 * The device's token as the user and the server address of the settings.
	 */
	public ReplicadorConfig getConfig() {
		ReplicadorConfig config = new ReplicadorConfig();
		config.Usuario = FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN);
		config.Servidor = FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL);
		config.Porta = FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL);
		return config;
	}
}
