/*
 * Builds and shows a non-cancelable AlertDialog whose title depends on the message type and whose
 * single button runs an optional listener. The shorter overloads resolve a string resource or take
 * plain text, and pass a null listener.
 */
package futura.android.mensage.br;

import android.app.AlertDialog;
import android.content.Context;

import br.com.renlavio.ponto.R;

/** The app's message dialog: the message of the given type and an OK button. */
public class MensagemView {

    public enum MensageTipo { AVISO, ERRO }

    public interface OnMensageClickOK {
        void OnClickOK();
    }

    public static void show(Context pContext, int pMensagem, MensageTipo pTipo) {
        show(pContext, pContext.getString(pMensagem), pTipo, null);
    }

    public static void show(Context pContext, String pMensagem, MensageTipo pTipo) {
        show(pContext, pMensagem, pTipo, null);
    }

    public static void show(Context pContext, String pMensagem, MensageTipo pTipo, final OnMensageClickOK pListener) {
        new AlertDialog.Builder(pContext)
                .setTitle(pTipo == MensageTipo.ERRO ? R.string.mensagem_erro : R.string.mensagem_aviso)
                .setMessage(pMensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mensagem_ok, (d, w) -> {
                    // With a null listener the button only closes the dialog, which cannot be
                    // dismissed any other way because it is not cancelable.
                    if (pListener != null) pListener.OnClickOK();
                })
                .show();
    }
}
