/*
 * Shows an AlertDialog holding one EditText. OK passes the trimmed text to the listener. Cancel
 * and dismissing by back or an outside tap both end in onCancel. The text is not checked, so an
 * empty string can reach onSetCpfCnpj.
 */
package genericFutura.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for a CPF or CNPJ in a dialog (theme 0 = the screen's own) and hands it to the listener.
 */
public class CpfCnpjDialog {

    public interface CpfCnpjDialogListener {
        void onCancel();

        void onSetCpfCnpj(String pCpfCnpj);
    }

    public static void show(Activity pActivity, int pTema, int pTitulo, final CpfCnpjDialogListener pListener) {
        final EditText vCampo = new EditText(pActivity);
        // A phone-style keypad: digits plus a few symbols.
        vCampo.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(pActivity, pTema)
                .setTitle(pTitulo)
                .setView(vCampo)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> pListener.onSetCpfCnpj(vCampo.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> pListener.onCancel())
                .setOnCancelListener(dialog -> pListener.onCancel())
                .show();
    }
}
