/*
 * Robolectric check of the app start. Starting SplashPontoActivity must open MainActivity once,
 * show its status text and finish the splash. Opening that main screen without activation must
 * then lead to TokenView.
 */
package br.com.renlavio.ponto.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import br.com.renlavio.ponto.MainActivity;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.Telas;
import br.com.renlavio.ponto.Token.TokenView;

@RunWith(RobolectricTestRunner.class)
public class SplashPontoActivityTest {

    @Test
    public void splashAbreATelaPrincipalUmaVezQueLevaAoTokenSemAtivacao() throws Exception {
        ActivityController<SplashPontoActivity> splash = Robolectric.buildActivity(SplashPontoActivity.class).setup();
        Intent principal = Telas.proxima();
        assertEquals(MainActivity.class.getName(), principal.getComponent().getClassName());
        assertEquals("Abrindo ponto", ((TextView) splash.get().findViewById(R.id.SplashPontoActivity_status)).getText().toString());
        assertTrue(splash.get().isFinishing());
        // Pausing and resuming the splash must not start anything more: iniciada is expected to be
        // null.
        splash.pause().resume();
        assertNull(Telas.iniciada());

        Telas.abrir(principal);
        assertEquals(TokenView.class.getName(), Telas.proxima().getComponent().getClassName());
    }
}
