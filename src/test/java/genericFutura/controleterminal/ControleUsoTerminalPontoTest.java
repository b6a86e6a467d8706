/*
 * Checks that a "limite_dispositivo_atingido" answer to the terminal-use check shows the matching
 * string resource in an alert. It also checks that pressing OK ends the app's process.
 */
package genericFutura.controleterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import br.com.renlavio.ponto.R;
import futura.android.application.br.ApplicationContext;

@RunWith(RobolectricTestRunner.class)
public class ControleUsoTerminalPontoTest {

    @Test
    public void licencaRecusadaAteNoAmbienteDevEOkFechaOApp() {
        // The first argument matches the name of the string resource whose text the alert must
        // show.
        new ControleUsoTerminalPonto("limite_dispositivo_atingido", ApplicationContext.get(), 9999, true)
                .validaUsoTerminal();

        AlertDialog vMensagem = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ApplicationContext.get().getString(R.string.limite_dispositivo_atingido),
                shadowOf(vMensagem).getMessage().toString());
        vMensagem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's ShadowProcess records the kill of the app's own pid instead of ending the
        // test JVM, so the test can assert it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
