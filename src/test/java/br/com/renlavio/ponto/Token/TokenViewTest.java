/*
 * Drives the device-activation screen under Robolectric against a local server started through
 * ServidorTeste, covering a known token, the developer token, leaving early, a serial with several
 * REPs, rejected tokens and the forgotten-token dialog. Each test starts the server before
 * building the screen, types into its fields, clicks, then waits on the main looper for the alert
 * dialog the screen answers with. The results are checked in shared preferences, the local
 * database and the dialogs shown. The @After stops the server, so every test has to set mServidor
 * or teardown throws a NullPointerException.
 */
package br.com.renlavio.ponto.Token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.Telas;
import br.com.renlavio.ponto.constantes.ConstantesPonto;
import br.com.renlavio.ponto.replicador.ServidorTeste;

import futura.android.util.br.FuncoesUteis;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.datasnap.ServidorDataSnap;

@RunWith(RobolectricTestRunner.class)
public class TokenViewTest {
    private ServidorDataSnap mServidor;
    private TokenView mTela;

    /**
     * The server starts with an empty token and the given serial before the screen is built, so
     * the address, port and serial it stores are in place when setup runs the screen's lifecycle.
     */
    private void abrir(String serial) throws Exception {
        mServidor = ServidorTeste.iniciar("", serial);
        mTela = Robolectric.buildActivity(TokenView.class).setup().get();
    }

    @After
    public void parar() throws Exception {
        mServidor.parar();
    }

    /**
     * Types the token and clicks OK, then returns the full text of the first showing alert whose
     * message contains the given fragment. It fails through the assert in ServidorTeste.esperar if
     * no such dialog appears in time.
     */
    private String enviarToken(String token, String mensagem) throws Exception {
        ((TextView) mTela.findViewById(R.id.Token_edToken_Ponto)).setText(token);
        mTela.findViewById(R.id.Token_btnOk_Ponto).performClick();
        return esperarMensagem(mensagem);
    }

    /**
     * The server answers on other threads, so this polls while idling the main looper. A dialog
     * left showing from an earlier step does not match unless its message also contains the
     * fragment. String.valueOf turns a missing message into "null", so the check fails instead of
     * throwing.
     */
    private static String esperarMensagem(String trecho) throws Exception {
        ServidorTeste.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(trecho));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * A known token and serial must set the import flag, store the client id and REP sent by the
     * server, and load the employee whose punch code is 2345.
     */
    @Test
    public void tokenConhecidoAtivaODispositivoEReiniciaOApp() throws Exception {
        abrir("5E3A1C0B9D7F2468");
        enviarToken("tk7q2m9x", "Token validado");
        assertTrue(FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO));
        assertEquals(120, FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID));
        assertEquals(5, (int) FuturaMobilePontoApplication.getRepnRefresh().getId());
        assertTrue(new CadastroPontoFuncionario().LoadDB(" mobile_codigo_batida = '2345'"));
        // Exactly one shown alert may start with "Token validado", so the confirmation is not
        // shown twice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Token validado")).count());

        // Idling after the click lets the button handler run, and the next activity started must
        // be the splash screen, which restarts the app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("br.com.renlavio.ponto.Activity.SplashPontoActivity", shadowOf(mTela.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenDoDesenvolvedorMostraAVersaoEConectaAoServidorInformado() throws Exception {
        mServidor = ServidorTeste.iniciar("", "5E3A1C0B9D7F2468");
        // The main screen of a device not yet activated goes on to the token screen by itself.
        // Telas.proxima waits up to 30 s for that start, so TokenView is reached the way a user
        // reaches it.
        Telas.principal();
        mTela = Telas.abrir(Telas.proxima());
        ((TextView) mTela.findViewById(R.id.Token_edToken_Ponto)).setText(TokenView.TOKEN_DEV_PONTO);
        // Only the text was set and OK was not clicked, so the banner with the version must react
        // to the typed developer token itself.
        assertEquals(View.VISIBLE, mTela.findViewById(R.id.bannerLayout).getVisibility());
        assertEquals("2026.7.27", ((TextView) mTela.findViewById(R.id.bannerText)).getText().toString());
        ((TextView) mTela.findViewById(R.id.Token_edServidor_Ponto)).setText("127.0.0.1:" + mServidor.getPorta());
        mTela.findViewById(R.id.Token_btnOk_Ponto).performClick();
        esperarMensagem("Token validado");
    }

    @Test
    public void sairAntesDosTresSegundosNaoPedeAsPermissoes() throws Exception {
        mServidor = ServidorTeste.iniciar("", "5E3A1C0B9D7F2468");
        ActivityController<TokenView> tela = Robolectric.buildActivity(TokenView.class).setup();
        tela.get().onBackPressed();
        tela.pause().stop().destroy();
        // Advancing the looper clock by 3 s lets any task delayed at setup come due after the
        // screen is destroyed; no permission request may have been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(tela.get()).getLastRequestedPermission());
    }

    @Test
    public void variosRepsDoSerialPedemAEscolha() throws Exception {
        abrir("7C1D9E2F4A6B8035");
        ((TextView) mTela.findViewById(R.id.Token_edToken_Ponto)).setText("TK7Q2M9X");
        mTela.findViewById(R.id.Token_btnOk_Ponto).performClick();
        // Waiting for a dialog with a list view tells the REP choice apart from a plain message
        // dialog.
        ServidorTeste.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ShadowAlertDialog escolha = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Each item reads as a type followed by the serial, and item 1 is the exit REP that the
        // test then picks.
        assertEquals("SAIDA - 7C1D9E2F4A6B8035", escolha.getItems()[1].toString());
        escolha.clickOnItem(1);
        esperarMensagem("Token validado");
        assertEquals(7, (int) FuturaMobilePontoApplication.getRepnRefresh().getId());
    }

    @Test
    public void tokenVazioEDesconhecidoSaoRecusados() throws Exception {
        abrir("5E3A1C0B9D7F2468");
        // A token of only spaces counts as empty and gets the resource message, not the not-found
        // message.
        enviarToken("  ", mTela.getString(R.string.informe_codigo_liberacao));
        enviarToken("NAOEXISTE", "Código de liberação não encontrado");
        // After both refusals the import flag must still be false, so nothing was activated.
        assertTrue(!FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO));
    }

    @Test
    public void esqueciMeuTokenMostraOsEmailsDoCnpj() throws Exception {
        abrir("5E3A1C0B9D7F2468");
        // A CNPJ with registered addresses gets them one per line; an unknown CNPJ gets the
        // not-found message.
        assertNotNull(esqueci("11.222.333/0001-81", "rh@padariaexemplo.com.br\nfinanceiro@padariaexemplo.com.br"));
        esqueci("99.999.999/0001-99", "Nenhum cliente encontrado");
    }

    /**
     * The dialog's custom view must be an EditText, or the cast fails. The positive button sends
     * the CNPJ, and the reply comes back as a new alert.
     */
    private String esqueci(String cnpj, String mensagem) throws Exception {
        mTela.findViewById(R.id.Token_tvEsqueciMeuToken_Ponto).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialogo).getView()).setText(cnpj);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return esperarMensagem(mensagem);
    }
}
