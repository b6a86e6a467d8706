/*
 * Fetches the server's configuration for an activation token. The token must be set with setToken
 * before the run. The raw reply is kept for the caller to read with getRegistros.
 */
package br.com.renlavio.ponto.replicador;

import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoRunnable;

import com.embarcadero.javaandroid.DSProxyPonto;

/**
 * Asks the server for the configuration of an activation token (GetTokenPontoConfig); the caller
 * judges the reply (getRegistros).
 */
public class ControleReplicacaoTokenPonto extends ReplicadorSincronoRunnable {
    /**
     * Sent as given; a null token is passed to the server unchanged.
     */
    private String mToken;
    private DSProxyPonto.TfOtr_ServerMethodsPonto.GetTokenPontoConfigReturns mRegistros;

    public void setToken(String pToken) {
        mToken = pToken;
    }

    public String getToken() {
        return mToken;
    }

    public DSProxyPonto.TfOtr_ServerMethodsPonto.GetTokenPontoConfigReturns getRegistros() {
        return mRegistros;
    }

    @Override
    protected void executar(DSProxyPonto.TfOtr_ServerMethodsPonto pServidor) throws Exception {
        // Stores the reply without checking returnValue, so judging a refusal is left to whoever
        // reads getRegistros.
        mRegistros = pServidor.GetTokenPontoConfig(mToken);
    }
}
