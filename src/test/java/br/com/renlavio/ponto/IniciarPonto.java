/*
 * Walks the app's screens in order from the splash screen and stops early when a screen leads
 * nowhere. Each step opens the pending intent through Telas, takes the next started intent, then
 * prints the screen's texts and draws it to a PNG named by step number and class. The token screen
 * is filled only once, because the token is cleared after use. The wait after OK is for an
 * AlertDialog that is not a ProgressDialog, so a progress dialog does not end it. mostrar also
 * draws any open dialog, centred over the screen, in the same image.
 */
package br.com.renlavio.ponto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import br.com.renlavio.ponto.Activity.SplashPontoActivity;
import br.com.renlavio.ponto.Token.TokenView;
import br.com.renlavio.ponto.replicador.ServidorTeste;
import standin.ServidorSntp;
import standin.datasnap.ServidorDataSnap;

/**
 * Starts the app (README): the stand-in servers, then SplashPontoActivity under Robolectric, each
 * screen it leads to in turn, with its visible texts printed and a PNG under target/telas.
 * With -Dponto.token=TOKEN the device is activated on the token screen and the app restarts.
 * Run by: mvn -o test -Dtest=IniciarPonto [-Dponto.token=TK7Q2M9X]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IniciarPonto {

    @Test
    public void iniciar() throws Exception {
        ServidorSntp vSntp = new ServidorSntp().pontoApontar();
        ServidorDataSnap vServidor = ServidorTeste.iniciar("", "5E3A1C0B9D7F2468"); // this device: the stand-in's REP 5
        String vToken = System.getProperty("ponto.token", "");
        File vPasta = new File("target/telas");
        vPasta.mkdirs();
        Intent vIntent = new Intent(RuntimeEnvironment.getApplication(), SplashPontoActivity.class);
        // n runs from 1 to 9, so at most nine screens are shown; a null next intent ends the walk
        // sooner.
        for (int n = 1; vIntent != null && n < 10; n++) {
            Activity vTela = Telas.abrir(vIntent);
            vIntent = Telas.proxima();
            mostrar(vTela, new File(vPasta, n + "-" + vTela.getClass().getSimpleName() + ".png"));
            if (vTela instanceof TokenView && !vToken.isEmpty()) { // the user activates the device
                ((TextView) vTela.findViewById(R.id.Token_edToken_Ponto)).setText(vToken);
                vTela.findViewById(R.id.Token_btnOk_Ponto).performClick();
                vToken = "";
                ServidorTeste.esperar(() -> Telas.dialogo() instanceof AlertDialog && !(Telas.dialogo() instanceof ProgressDialog));
                mostrar(vTela, new File(vPasta, n + "-" + vTela.getClass().getSimpleName() + "-ativado.png"));
                ((AlertDialog) Telas.dialogo()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // The intent started after the result dialog is accepted becomes the next screen,
                // replacing the one taken before activation.
                vIntent = Telas.proxima();
            }
        }
        vServidor.parar();
        vSntp.close();
    }

    private static void mostrar(Activity pTela, File pPng) throws Exception {
        View vRaiz = pTela.getWindow().getDecorView();
        System.out.println("== " + pTela.getClass().getSimpleName());
        Telas.textos(vRaiz).forEach(t -> System.out.println("   " + t));
        // With the @Config qualifiers, 360×640 dp at xhdpi's two pixels per dp, a full-screen
        // decor view gives a 720×1280 pixel image.
        Bitmap vImagem = Bitmap.createBitmap(vRaiz.getWidth(), vRaiz.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas vCanvas = new Canvas(vImagem);
        vRaiz.draw(vCanvas);
        Dialog vDialogo = Telas.dialogo();
        if (vDialogo != null) {
            View vJanela = vDialogo.getWindow().getDecorView();
            Telas.textos(vJanela).forEach(t -> System.out.println("   [diálogo] " + t));
            // Shifts the canvas by half the size difference so the dialog lands centred; e.g. a
            // 600 px wide dialog on a 720 px screen starts at x = 60.
            vCanvas.translate((vRaiz.getWidth() - vJanela.getWidth()) / 2f, (vRaiz.getHeight() - vJanela.getHeight()) / 2f);
            vJanela.draw(vCanvas);
        }
        try (FileOutputStream vSaida = new FileOutputStream(pPng)) {
            vImagem.compress(Bitmap.CompressFormat.PNG, 100, vSaida);
        }
        System.out.println("   -> " + pPng);
    }
}
