package br.com.renlavio.ponto.constantes;

/**
 * Keys of the app's settings.
 */
public final class ConstantesPonto {

	private ConstantesPonto() {
	}

	public static final String FUTURA_PONTO_IMPORTACAO = "futura_ponto_importacao";
	public static final String FUTURA_PONTO_IMPORTACAO_TOKEN = "futura_ponto_importacao_token";
	public static final String FUTURA_PONTO_IMPORTACAO_CLIENTE_ID = "futura_ponto_importacao_cliente_id";
	public static final String FUTURA_PONTO_AMBIENTE_DEV = "futura_ponto_ambiente_dev";
	public static final String FUTURA_PONTO_IP_LOCAL = "futura_ponto_ip_local";
	public static final String FUTURA_PONTO_PORTA_LOCAL = "futura_ponto_porta_local";
	public static final String FUTURA_PONTO_VERSAO_RESUMIDA_APP = "futura_ponto_versao_resumida_app";
}
