/*
 * Tests the manual code keypad on MainActivity. An employee code starts a confirmation punch, the
 * admin password opens administration, and the receipt and forgotten-code modes send e-mail. Telas
 * prepares the data and screens. Each test then checks the next started activity through proxima,
 * or the newest alert dialog through mensagem. Network conditions are set per test: offline()
 * removes the active network, an SNTP server is used for clock checks, a local SMTP server on a
 * free port receives mail, and a DataSnap server backs the synchronisation test. The tests expect
 * code 1234 to lead to employee 10.
 */
package br.com.renlavio.ponto.RegistroManual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Time;
import java.time.Duration;
import java.util.Date;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario.UtilizaPontoMobileTipo;
import br.com.renlavio.ponto.Cadastro.Email;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.Cadastro.RepnBatida;
import br.com.renlavio.ponto.MainActivity;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.Telas;
import br.com.renlavio.ponto.View.ActivityAdmin;
import br.com.renlavio.ponto.View.ConfirmacaoBatidaActivity;
import br.com.renlavio.ponto.View.EnviarMeusComprovantesActivity;
import br.com.renlavio.ponto.View.PontoBloqueioNtpActivity;
import br.com.renlavio.ponto.View.RecuperarCodigoActivity;
import br.com.renlavio.ponto.replicador.ServidorTeste;
import standin.ServidorSntp;
import standin.datasnap.ServidorDataSnap;

@RunWith(RobolectricTestRunner.class)
public class RegistroManualFragmentTest {

    /**
     * Takes the next started intent from Telas and asserts the class it targets, so a wrong screen
     * fails the test at this point. The intent is returned so its extras can be checked.
     */
    private static Intent proxima(Class<?> pTela) throws Exception {
        Intent intent = Telas.proxima();
        assertEquals(pTela.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Message of the newest alert dialog, used to compare against string resources.
     */
    private static String mensagem() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void offline() {
        // With a null active network the app sees no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static GreenMail servidorEmail() throws Exception {
        // Port 0 lets the server pick a free local port. That port is read back below and stored
        // in the e-mail config.
        GreenMail email = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        email.start();
        Email cfg = new Email();
        cfg.setId(1);
        cfg.setEmail("ponto@exemplo.com.br");
        cfg.setProvedor("127.0.0.1");
        cfg.setPorta(email.getSmtp().getPort());
        // The REP is then pointed at config id 1 so the app sends its mail through this server.
        cfg.Save(true, false);
        Repn repn = FuturaMobilePontoApplication.getRepnRefresh();
        repn.setEmailConfigInteger(1);
        repn.Save();
        return email;
    }

    @Test
    public void codigoDeFuncionarioAutorizadoAbreAConfirmacaoComGps() throws Exception {
        Telas.ativar();
        Repn repn = FuturaMobilePontoApplication.getRepnRefresh();
        repn.setMobileCapturaGps(true);
        repn.Save();
        // The simulated GPS fix must reach the confirmation intent exactly, as the zero-delta
        // asserts below check.
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(-23.5);
        local.setLongitude(-46.6);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(local);
        // try-with-resources closes the SNTP server when the block ends, even if an assert fails.
        try (ServidorSntp ntp = new ServidorSntp().pontoApontar()) {
            MainActivity principal = Telas.principal();
            Telas.digitar(principal, "1234");
            Intent batida = proxima(ConfirmacaoBatidaActivity.class);
            assertEquals(10, batida.getIntExtra("batida_funcionario_ponto_id", 0));
            assertTrue(batida.getBooleanExtra("batida_funcionario_ponto_execute", false));
            assertEquals(-23.5, batida.getDoubleExtra("batida_funcionario_ponto_data_lat", 0), 0);
            assertEquals(-46.6, batida.getDoubleExtra("batida_funcionario_ponto_data_long", 0), 0);
            assertEquals(1, batida.getIntExtra("batida_funcionario_ponto_empresa_id", 0));
            assertEquals(3, batida.getIntExtra("batida_funcionario_ponto_end_prestacao_servico_id", 0));
        }
    }

    @Test
    public void codigoDesconhecidoNaoFazNada() throws Exception {
        Telas.ativar();
        offline();
        MainActivity principal = Telas.principal();
        // The licence dialog shown at start must still be the newest after an unknown code, so
        // that code opens no screen and no new dialog.
        AlertDialog licenca = ShadowAlertDialog.getLatestAlertDialog();
        Telas.digitar(principal, "9999");
        assertNull(Telas.iniciada());
        assertEquals(licenca, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void semHorarioDaRedeOCodigoBateComoSemRede() throws Exception {
        Telas.ativar();
        // The server is opened and closed at once, so the app points at an address that no longer
        // answers. The punch for employee 10 must still go through.
        new ServidorSntp().pontoApontar().close();
        Telas.digitar(Telas.principal(), "1234");
        assertEquals(10, proxima(ConfirmacaoBatidaActivity.class).getIntExtra("batida_funcionario_ponto_id", 0));
    }

    @Test
    public void funcionarioDeOutraEmpresaOuNaoAutorizadoRecebeAviso() throws Exception {
        Telas.ativar();
        offline();
        // Employee 11 belongs to company 2 and employee 12 does not use mobile punching. Each code
        // must give its own warning.
        Telas.funcionario(11, "2222", 2, UtilizaPontoMobileTipo.SOMENTE_PONTO_MOBILE);
        Telas.funcionario(12, "3333", 1, UtilizaPontoMobileTipo.NAO_UTILIZA);
        MainActivity principal = Telas.principal();
        Telas.digitar(principal, "2222");
        assertEquals(principal.getString(R.string.funcionario_nao_pertence_a_empresa), mensagem());
        Telas.digitar(principal, "3333");
        assertEquals(principal.getString(R.string.funcionario_nao_autorizado), mensagem());
    }

    @Test
    public void relogioForaDoHorarioDaRedeBloqueiaOPonto() throws Exception {
        Telas.ativar();
        try (ServidorSntp ntp = new ServidorSntp().pontoApontar()) {
            // The served time is 90 seconds away from the device clock.
            ntp.setDesvioMillis(90_000);
            // left within the second before the clock check: no block screen, no crash
            ActivityController<MainActivity> deixada = Robolectric.buildActivity(MainActivity.class).setup();
            deixada.pause().stop().destroy();
            // Twenty rounds of 20 ms real sleep and 100 ms of main-looper time give a background
            // check time to finish and let its posted work run.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertNull(Telas.iniciada());
            // A new main screen that stays open does run the check and starts the block screen.
            Telas.principal();
            Activity bloqueio = Telas.abrir(proxima(PontoBloqueioNtpActivity.class));
            assertTrue(Telas.textos(bloqueio.getWindow().getDecorView()).contains(bloqueio.getString(R.string.ponto_bloqueio_ntp)));
            // OK on the block screen finishes it.
            bloqueio.findViewById(R.id.Aviso_btnOk).performClick();
            assertTrue(bloqueio.isFinishing());
        }
    }

    @Test
    public void senhaDoAdministradorAbreAAdministracaoQueSincronizaEUmaErradaSaiDoModo() throws Exception {
        // Starts the sync server with its fixed keys, then waits until employee 10 has been
        // synchronised into the local database.
        ServidorDataSnap servidor = ServidorTeste.iniciar("TK7Q2M9X", "5E3A1C0B9D7F2468");
        Telas.ativar();
        MainActivity principal = Telas.principal();
        ServidorTeste.esperar(() -> "ANA SOUZA".equals(funcionario10()));
        // The settings menu puts the screen in admin mode, shown in the title. The wrong password
        // 0000 leaves the mode and opens nothing.
        shadowOf(principal).clickMenuItem(R.id.menu_configuracoes);
        assertEquals(principal.getString(R.string.ModoAdminHAbilitado), principal.getSupportActionBar().getTitle().toString());
        Telas.digitar(principal, "0000");
        assertFalse(MainActivity.isModoAdmin());
        assertNull(Telas.iniciada());

        shadowOf(principal).clickMenuItem(R.id.menu_configuracoes);
        // The right password also leaves admin mode and restores the title, but it opens
        // administration.
        Telas.digitar(principal, "4321");
        assertFalse(MainActivity.isModoAdmin());
        assertEquals("Ponto", principal.getSupportActionBar().getTitle().toString());
        Activity admin = Telas.abrir(proxima(ActivityAdmin.class));
        // The settings item stays visible on the main toolbar and is hidden on the admin toolbar.
        assertTrue(((Toolbar) principal.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_configuracoes).isVisible());
        assertFalse(((Toolbar) admin.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_configuracoes).isVisible());
        // The name is changed on the server, then the first admin option is tapped. The new name
        // must then reach the local record.
        servidor.consultar("UPDATE CADASTRO SET RAZAO_SOCIAL = 'ANA SOUZA LIMA' WHERE ID = 10");
        ListView opcoes = admin.findViewById(R.id.Lista_lvItens);
        opcoes.performItemClick(opcoes.getAdapter().getView(0, null, opcoes), 0, 0);
        ServidorTeste.esperar(() -> "ANA SOUZA LIMA".equals(funcionario10()));
        servidor.parar();
    }

    /**
     * Reads employee 10 from the local database. The checked exception is wrapped so the helper
     * can be called inside the esperar lambdas.
     */
    private static String funcionario10() {
        CadastroPontoFuncionario funcionario = new CadastroPontoFuncionario();
        try {
            funcionario.LoadDB(10);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return funcionario.getRazaoSocial();
    }

    @Test
    public void modoComprovanteEnviaOsComprovantesDoFuncionario() throws Exception {
        Telas.ativar();
        GreenMail email = servidorEmail();
        // A saved punch for employee 10 gives the receipt mode something to send.
        RepnBatida batida = new RepnBatida();
        batida.Novo();
        batida.generateUUID();
        batida.setData(new Date());
        batida.setHora(new Time(System.currentTimeMillis()));
        batida.setFuncionarioInteger(10);
        batida.setREPInteger(5);
        batida.Save();
        MainActivity principal = Telas.principal();
        // In receipt mode the next code opens the send-receipts screen for that employee instead
        // of a punch. The mode is off again once that screen has been started.
        principal.findViewById(R.id.MainActivity_enviarMeusComprovantes).performClick();
        assertEquals(principal.getString(R.string.modo_comprovante_habilitado), principal.getSupportActionBar().getTitle().toString());
        Telas.digitar(principal, "1234");
        Intent comprovantes = proxima(EnviarMeusComprovantesActivity.class);
        assertEquals(10, comprovantes.getIntExtra("funcionario_id", 0));
        assertEquals("MARIA 10", comprovantes.getStringExtra("funcionario_razao"));
        assertEquals("MARIA@EXEMPLO.COM.BR", comprovantes.getStringExtra("funcionario_email"));
        assertFalse(MainActivity.isModoComprovante());

        Activity tela = Telas.abrir(comprovantes);
        tela.findViewById(R.id.Aviso_btnOk).performClick();
        // Mail is sent in the background, so esperar polls until the SMTP server has received a
        // message.
        ServidorTeste.esperar(() -> email.getReceivedMessages().length > 0);
        assertEquals("MARIA@EXEMPLO.COM.BR", email.getReceivedMessages()[0].getAllRecipients()[0].toString());
        email.stop();
    }

    @Test
    public void modoComprovanteComCodigoDesconhecidoEATelaDeixada() throws Exception {
        Telas.ativar();
        ActivityController<MainActivity> principal = Robolectric.buildActivity(MainActivity.class).setup();
        principal.get().findViewById(R.id.MainActivity_enviarMeusComprovantes).performClick();
        // An unknown code in receipt mode shows the not-found panel. The activity is then
        // destroyed while that state is live and the main looper is advanced one second, so any
        // pending work runs against the destroyed screen.
        Telas.digitar(principal.get(), "9999");
        assertEquals(View.VISIBLE, principal.get().findViewById(R.id.MainActivity_LinearCodigoNaoEncontrado).getVisibility());
        principal.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void modoComprovanteSemInternetAvisa() throws Exception {
        Telas.ativar();
        offline();
        MainActivity principal = Telas.principal();
        principal.findViewById(R.id.MainActivity_enviarMeusComprovantes).performClick();
        // With no network, receipt mode is refused with a dialog and the mode stays off.
        assertEquals(principal.getString(R.string.sem_internet_comprovante), mensagem());
        assertFalse(MainActivity.isModoComprovante());
    }

    @Test
    public void esqueciMeuCodigoEnviaOCodigoPorEmail() throws Exception {
        Telas.ativar();
        GreenMail email = servidorEmail();
        MainActivity principal = Telas.principal();
        principal.findViewById(R.id.MainActivity_esqueciMeuCodigo).performClick();
        Telas.abrir(proxima(RecuperarCodigoActivity.class));
        AlertDialog cpf = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(cpf).getView()).setText("52998224725");
        cpf.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServidorTeste.esperar(() -> email.getReceivedMessages().length > 0);
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(email.getReceivedMessages()[0]).contains("1234"));
        email.stop();
    }

    @Test
    public void aoVoltarDeUmaBatidaOCodigoEhTratadoUmaVez() throws Exception {
        Telas.ativar();
        offline();
        // Adds employee 11 with an empty code alongside employee 10.
        Telas.funcionario(11, "", 1, UtilizaPontoMobileTipo.SOMENTE_PONTO_MOBILE);
        ActivityController<MainActivity> principal = Robolectric.buildActivity(MainActivity.class).setup();
        Telas.digitar(principal.get(), "1234");
        proxima(ConfirmacaoBatidaActivity.class);
        // Pause, stop and restart as when coming back from the confirmation screen. The next 1234
        // must start exactly one confirmation for employee 10, with nothing else queued after it.
        principal.pause().stop().restart().start().resume();
        Telas.digitar(principal.get(), "1234");
        assertEquals(10, proxima(ConfirmacaoBatidaActivity.class).getIntExtra("batida_funcionario_ponto_id", 0));
        assertNull(Telas.iniciada());
    }
}
