package br.com.renlavio.ponto.replicador;

import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoRunnable;

import com.embarcadero.javaandroid.DSProxyPonto;
import com.embarcadero.javaandroid.TJSONArray;

/**
 * Runs a SELECT on the server; getResult() holds the rows, one TJSONObject per row keyed by the
 * server's column names.
 */
public class ControleReplicacaoGetRegistros extends ReplicadorSincronoRunnable {
    private String mSQL;
    private TJSONArray mResult;

    public void setSQL(String pSQL) {
        mSQL = pSQL;
    }

    public TJSONArray getResult() {
        return mResult;
    }

    @Override
    protected void executar(DSProxyPonto.TfOtr_ServerMethodsPonto pServidor) throws Exception {
        DSProxyPonto.TfOtr_ServerMethodsPonto.GetRegistrosReturns vRet = pServidor.GetRegistros(mSQL);
        if (!vRet.returnValue)
            throw new Exception(vRet.pErros);
        mResult = vRet.pResult;
    }
}
