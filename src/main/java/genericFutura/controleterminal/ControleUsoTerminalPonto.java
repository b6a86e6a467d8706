package genericFutura.controleterminal;

import android.content.Context;
import android.os.Process;

import br.com.renlavio.ponto.R;
import futura.android.mensage.br.MensagemView;
import standin.ServidorLicenca;

/**
 * Licence check of this terminal (e.g. "limite_dispositivo_atingido": the client's device limit).
 * When the licence server refuses, the message is shown and its OK closes the app.
 */
public class ControleUsoTerminalPonto {

    private final String mTipoControle;
    private final Context mContext;
    private final int mClienteId;
    private final boolean mAmbienteDev;

    public ControleUsoTerminalPonto(String pTipoControle, Context pContext, int pClienteId, boolean pAmbienteDev) {
        mTipoControle = pTipoControle;
        mContext = pContext;
        mClienteId = pClienteId;
        mAmbienteDev = pAmbienteDev;
    }

    public void validaUsoTerminal() {
        if (ServidorLicenca.autorizaUsoTerminal(mTipoControle, mClienteId, mAmbienteDev)) {
            return;
        }
        MensagemView.show(mContext, mContext.getString(R.string.limite_dispositivo_atingido),
                MensagemView.MensageTipo.ERRO, () -> Process.killProcess(Process.myPid()));
    }
}
