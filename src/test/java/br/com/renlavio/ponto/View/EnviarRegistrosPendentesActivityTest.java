/*
 * Checks the pending-records screen with one unsent punch. With no server running, its result
 * keeps the trava flag set. After the server is started, a new screen sends the punch and clears
 * the flag.
 */
package br.com.renlavio.ponto.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Time;
import java.util.Date;

import br.com.renlavio.ponto.Cadastro.RepnBatida;
import br.com.renlavio.ponto.Telas;
import br.com.renlavio.ponto.replicador.ServidorTeste;
import standin.datasnap.ServidorDataSnap;

@RunWith(RobolectricTestRunner.class)
public class EnviarRegistrosPendentesActivityTest {

    /**
     * A missing extra reads as false; the result intent has to exist or this throws.
     */
    private static boolean trava(Activity pTela) {
        return shadowOf(pTela).getResultIntent().getBooleanExtra("trava_ponto_registros_pendentes", false);
    }

    @Test
    public void enviaAsBatidasPendentesESoLiberaOPontoQuandoEnviou() throws Exception {
        RepnBatida batida = new RepnBatida();
        batida.Novo();
        batida.generateUUID();
        batida.setData(new Date());
        batida.setHora(new Time(System.currentTimeMillis()));
        batida.Save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnviarRegistrosPendentesActivity.class);

        Activity semServidor = Telas.abrir(intent);
        // The attempt without a server is over once no dialog is showing, and only then is the
        // result read.
        ServidorTeste.esperar(() -> Telas.dialogo() == null);
        assertTrue(trava(semServidor));

        // The server and its address are stored only now, so the first attempt had nothing to
        // reach.
        ServidorDataSnap servidor = ServidorTeste.iniciar("TK7Q2M9X", "5E3A1C0B9D7F2468");
        Activity tela = Telas.abrir(intent);
        ServidorTeste.esperar(() -> !trava(tela));
        // The NSR is compared through upper(?), so the check holds whatever case the device
        // generated.
        assertEquals(1, servidor.consultar("SELECT * FROM REPN_BATIDA WHERE NSR_MOBILE = upper(?)", batida.getNsrMobile()).length());
        servidor.parar();
    }
}
