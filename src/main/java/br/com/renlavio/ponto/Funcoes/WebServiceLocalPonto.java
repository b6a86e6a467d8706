package br.com.renlavio.ponto.Funcoes;

import android.util.Log;

import br.com.renlavio.ponto.constantes.ConstantesPonto;

import futura.android.util.br.FuncoesUteis;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The local web service of a developer environment: the replication server at the settings
 * FUTURA_PONTO_IP_LOCAL : FUTURA_PONTO_PORTA_LOCAL.
 */
public class WebServiceLocalPonto {

    /** True when the service answers there. Not on the main thread. */
    public static boolean tentarConexao() {
        try {
            HttpURLConnection vConexao = (HttpURLConnection) new URL("http",
                    FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL),
                    FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL), "/datasnap/rest").openConnection();
            vConexao.setConnectTimeout(5000);
            vConexao.setReadTimeout(5000);
            try {
                return vConexao.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                vConexao.disconnect();
            }
        } catch (Exception e) {
            Log.d("WebServiceLocalPonto", "tentarConexao", e);
            return false;
        }
    }
}
