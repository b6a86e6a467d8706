/*
 * Starts the local server for a test and points the app at it by storing the loopback address, the
 * port, the import token and the device serial in ANDROID_ID. The waiting helper lets tests poll
 * for results that arrive on other threads.
 */
package br.com.renlavio.ponto.replicador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import br.com.renlavio.ponto.constantes.ConstantesPonto;

import futura.android.application.br.ApplicationContext;
import futura.android.util.br.FuncoesUteis;

import java.util.function.BooleanSupplier;

import standin.datasnap.ServidorDataSnap;

/** The DataSnap stand-in of a test, with the app's settings pointing at it. */
public class ServidorTeste {

    /**
     * Call it before building any screen that reads these settings; the caller owns the server and
     * must stop it with parar.
     */
    public static ServidorDataSnap iniciar(String pToken, String pSerial) throws Exception {
        ServidorDataSnap vServidor = ServidorDataSnap.iniciar();
        FuncoesUteis.setStringSharedPreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL, "127.0.0.1");
        FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL, vServidor.getPorta());
        FuncoesUteis.setStringSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN, pToken);
        Settings.Secure.putString(ApplicationContext.get().getContentResolver(), Settings.Secure.ANDROID_ID, pSerial);
        return vServidor;
    }

    /** Runs the main looper until the condition holds (the replication answers on other threads). */
    public static void esperar(BooleanSupplier pCondicao) throws InterruptedException {
        // At most 500 checks, 20 ms apart, plus the looper idle time, so about 10 s.
        for (int i = 0; i < 500 && !pCondicao.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails with an AssertionError.
        assertTrue(pCondicao.getAsBoolean());
    }
}
