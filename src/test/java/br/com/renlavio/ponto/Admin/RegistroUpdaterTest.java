/*
 * Checks that a sync pulls records from a local test server and then refuses to pull again until
 * its 15-minute interval has passed. The first sync goes through the helper, which counts progress
 * callbacks that reach their maximum and waits for the first one. After that sync the employee,
 * the Repn with id 5 and its empresa, and the address and email with id 1 are all present locally.
 * A name is then changed on the server, and an immediate second sync leaves the local copy as it
 * was. Backdating the last-sync time in shared preferences lets a third sync bring the new name.
 */
package br.com.renlavio.ponto.Admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.Email;
import br.com.renlavio.ponto.replicador.ServidorTeste;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.datasnap.ServidorDataSnap;

@RunWith(RobolectricTestRunner.class)
public class RegistroUpdaterTest {

    @Test
    public void puxaOsDadosDoServidorNoMaximoUmaVezEm15Minutos() throws Exception {
        ServidorDataSnap servidor = ServidorTeste.iniciar("TK7Q2M9X", "5E3A1C0B9D7F2468");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // fins[0] counts callbacks whose position reached the maximum, so the later check for 1
        // means exactly one completed run.
        int[] fins = sincronizar(activity);
        // The pause and idle let any late callback posted to the main looper run before the count
        // is checked, so a second completion would show up as 2.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fins[0]);
        assertEquals("ANA SOUZA", funcionario("1234"));
        assertEquals(5, (int) FuturaMobilePontoApplication.getRepnRefresh().getId());
        assertEquals("PADARIA EXEMPLO LTDA", FuturaMobilePontoApplication.getRepn().getEmpresa().getRazaoSocial());
        CadastroPontoEndereco endereco = new CadastroPontoEndereco();
        assertEquals(true, endereco.LoadDB(1));
        Email email = new Email();
        assertEquals(true, email.LoadDB(1));

        servidor.consultar("UPDATE CADASTRO SET RAZAO_SOCIAL = 'ANA SOUZA LIMA' WHERE ID = 10");
        // Called without the helper, so nothing waits for a completion callback; the fixed pause
        // and idle give any work a chance to finish before the name is read.
        new RegistroUpdater(activity, false).getAllData();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ANA SOUZA", funcionario("1234"));

        // 901000 ms is 15 minutes plus one second, so the stored last sync falls just outside the
        // 900000 ms window; commit() writes at once, so the next updater reads the new value.
        activity.getSharedPreferences("RegistroUpdaterPrefs", Context.MODE_PRIVATE).edit()
                .putLong("lastSyncTime", System.currentTimeMillis() - 901000L).commit();
        sincronizar(activity);
        assertEquals("ANA SOUZA LIMA", funcionario("1234"));
        servidor.parar();
    }

    private static int[] sincronizar(Activity activity) throws Exception {
        // A one-element array lets the lambda change the count, since Java lambdas can only
        // capture effectively final locals.
        int[] fins = {0};
        RegistroUpdater updater = new RegistroUpdater(activity, false);
        updater.setOnProgressUpdate((pos, max, msg) -> fins[0] += pos >= max ? 1 : 0);
        updater.getAllData();
        ServidorTeste.esperar(() -> fins[0] > 0);
        return fins;
    }

    private static String funcionario(String codigo) throws Exception {
        CadastroPontoFuncionario funcionario = new CadastroPontoFuncionario();
        funcionario.LoadDB(" mobile_codigo_batida = '" + codigo + "'");
        return funcionario.getRazaoSocial();
    }
}
