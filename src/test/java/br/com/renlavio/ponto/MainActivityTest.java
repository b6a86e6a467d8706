/*
 * Tests for the main screen, driven through the Telas helpers for opening screens, following
 * started intents and reading visible texts. After Telas.ativar, the screen shows the company
 * data, the code prompt and a footer, with a dialog carrying the limite_dispositivo_atingido
 * string. With the import flag set and a test server running, the main screen opens
 * ActivityRepCadastro, which ends with Repn 5 in use. With the empresa cleared, it opens
 * ConfigEmpresaActivity, where the first item is saved as empresa 1; a RESULT_OK then brings a
 * restart warning. The last test maps battery temperatures to window brightness.
 */
package br.com.renlavio.ponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.View.ActivityRepCadastro;
import br.com.renlavio.ponto.View.ConfigEmpresaActivity;
import br.com.renlavio.ponto.constantes.ConstantesPonto;
import br.com.renlavio.ponto.replicador.ServidorTeste;
import futura.android.util.br.FuncoesUteis;
import standin.datasnap.ServidorDataSnap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void ativadoMostraTecladoComEmpresaRodapeEALicencaRecusada() throws Exception {
        Telas.ativar();
        MainActivity principal = Telas.principal();
        List<String> textos = Telas.textos(principal.getWindow().getDecorView());
        assertTrue(textos.containsAll(List.of("PADARIA EXEMPLO", "11.222.333/0001-81", "RUA DAS FLORES", "Digite seu código")));
        // The footer is the last visible text, and it is checked only by its prefix.
        assertTrue(textos.get(textos.size() - 1).startsWith("2026.03.13 -  ( sistema abriu : "));
        assertTrue(Telas.textos(Telas.dialogo().getWindow().getDecorView()).contains(principal.getString(R.string.limite_dispositivo_atingido)));
    }

    @Test
    public void ativadoSemRepVinculaORepDoServidor() throws Exception {
        ServidorDataSnap servidor = ServidorTeste.iniciar("TK7Q2M9X", "5E3A1C0B9D7F2468");
        FuncoesUteis.setBooleanSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO, true);
        Telas.principal();
        Intent cadastro = Telas.proxima();
        assertEquals(ActivityRepCadastro.class.getName(), cadastro.getComponent().getClassName());
        Activity tela = Telas.abrir(cadastro);
        ServidorTeste.esperar(tela::isFinishing);
        assertEquals(5, (int) FuturaMobilePontoApplication.getRepn().getId());
        servidor.parar();
    }

    @Test
    public void semEmpresaEscolheAEmpresaEAvisaQueReinicia() throws Exception {
        Telas.ativar();
        Repn repn = FuturaMobilePontoApplication.getRepnRefresh();
        // Setting the empresa to 0 leads the main screen to ConfigEmpresaActivity, as the next
        // intent shows.
        repn.setEmpresaInteger(0);
        repn.Save();
        MainActivity principal = Telas.principal();
        Intent config = Telas.proxima();
        assertEquals(ConfigEmpresaActivity.class.getName(), config.getComponent().getClassName());
        Activity tela = Telas.abrir(config);
        ListView empresas = tela.findViewById(R.id.Lista_lvItens);
        // Clicks the first row as a user would, passing the view the adapter builds for position
        // 0; that choice is saved as empresa 1.
        empresas.performItemClick(empresas.getAdapter().getView(0, null, empresas), 0, 0);
        assertTrue(tela.isFinishing());
        assertEquals(1, (int) FuturaMobilePontoApplication.getRepnRefresh().getEmpresaInteger());

        // Hands the company screen's RESULT_OK back to the main screen, which then shows the
        // restart warning.
        shadowOf(principal).receiveResult(config, Activity.RESULT_OK, null);
        assertTrue(Telas.textos(Telas.dialogo().getWindow().getDecorView()).contains("O sistema será reiniciado!"));
    }

    @Test
    public void temperaturaDaBateriaAjustaOBrilho() throws Exception {
        Telas.ativar();
        MainActivity principal = Telas.principal();
        // Pairs of battery temperature, in tenths of a degree Celsius as EXTRA_TEMPERATURE uses,
        // and expected brightness out of 255: 50.5 °C gives 40, 45.5 °C and 42.0 °C give 128, and
        // 30.0 °C gives 180.
        int[][] casos = {{505, 40}, {455, 128}, {420, 128}, {300, 180}};
        for (int[] caso : casos) {
            principal.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, caso[0]));
            shadowOf(Looper.getMainLooper()).idle();
            // screenBrightness is a fraction from 0 to 1, so 40 is compared as 40/255 ≈ 0.157,
            // within 0.001.
            assertEquals(caso[1] / 255f, principal.getWindow().getAttributes().screenBrightness, 0.001);
        }
    }
}
