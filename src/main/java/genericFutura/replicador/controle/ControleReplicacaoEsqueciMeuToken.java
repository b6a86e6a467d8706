package genericFutura.replicador.controle;

import com.embarcadero.javaandroid.DSProxyPonto;

import genericFutura.replicador.core.ReplicadorSincronoRunnable;

/**
 * "Forgot my token": the server sends the client's tokens to the e-mail addresses on record for
 * the CNPJ and names them (getEmail / getEmailAlternativo); an unknown CNPJ gives the server's
 * error.
 */
public class ControleReplicacaoEsqueciMeuToken extends ReplicadorSincronoRunnable {
    private String mCNPJ;
    private String mEmail;
    private String mEmailAlternativo;

    public void setCNPJ(String pCNPJ) {
        mCNPJ = pCNPJ;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getEmailAlternativo() {
        return mEmailAlternativo;
    }

    @Override
    protected void executar(DSProxyPonto.TfOtr_ServerMethodsPonto pServidor) throws Exception {
        DSProxyPonto.TfOtr_ServerMethodsPonto.EsqueciMeuTokenReturns vRet = pServidor.EsqueciMeuToken(mCNPJ);
        if (!vRet.returnValue)
            throw new Exception(vRet.pErros);
        mEmail = vRet.pEmail;
        mEmailAlternativo = vRet.pEmailAlternativo;
    }
}
