/*
 * Holds shared string constants: setting keys and one server query. The class has only static
 * values and is never instantiated.
 */
package br.com.renlavio.ponto.constantes;

/**
 * Keys of the app's settings.
 */
public final class ConstantesPonto {

	/**
	 * Private so that no instances can be made.
	 */
	private ConstantesPonto() {
	}

	public static final String FUTURA_PONTO_IMPORTACAO = "futura_ponto_importacao";
	public static final String FUTURA_PONTO_IMPORTACAO_TOKEN = "futura_ponto_importacao_token";
	public static final String FUTURA_PONTO_IMPORTACAO_CLIENTE_ID = "futura_ponto_importacao_cliente_id";
	public static final String FUTURA_PONTO_AMBIENTE_DEV = "futura_ponto_ambiente_dev";
	public static final String FUTURA_PONTO_IP_LOCAL = "futura_ponto_ip_local";
	public static final String FUTURA_PONTO_PORTA_LOCAL = "futura_ponto_porta_local";
	public static final String FUTURA_PONTO_VERSAO_RESUMIDA_APP = "futura_ponto_versao_resumida_app";

	/**
	 * The companies' addresses on the server, under the columns of CadastroPontoEndereco.
	 */
	public static final String SQL_SELECT_END_EMPRESA = "SELECT E.ID, E.FK_CADASTRO, E.TIPO_ENDERECO, E.LOGRADOURO, E.NUMERO,"
			+ " E.COMPLEMENTO, E.BAIRRO, E.CIDADE, E.UF, E.CEP FROM CADASTRO_ENDERECO E"
			+ " INNER JOIN CADASTRO C ON (C.ID = E.FK_CADASTRO) WHERE C.CHK_EMPRESA = 'S';";
}
