/*
 * Checks that ControleReplicacaoEnvioRegistro sends the punches and face records saved since the
 * last send. The first run uploads one punch and three face rows for employee 10 with LOG = 1. The
 * server tables are then emptied and a second run must upload nothing, so rows already sent are
 * not sent again.
 */
package br.com.renlavio.ponto.replicador.core;

import static org.junit.Assert.assertEquals;

import br.com.renlavio.ponto.Cadastro.RepnBatida;
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB;
import br.com.renlavio.ponto.replicador.ServidorTeste;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Time;
import java.util.Arrays;
import java.util.Date;

import standin.datasnap.ServidorDataSnap;

@RunWith(RobolectricTestRunner.class)
public class ControleReplicacaoEnvioRegistroTest {

    @Test
    public void enviaAsBatidasEOsRostosGravadosDesdeOUltimoEnvio() throws Exception {
        ServidorDataSnap servidor = ServidorTeste.iniciar("TK7Q2M9X", "5E3A1C0B9D7F2468");
        RepnBatida batida = new RepnBatida();
        batida.Novo();
        batida.generateUUID();
        batida.setData(new Date());
        batida.setHora(new Time(System.currentTimeMillis()));
        batida.Save();
        // Three entries re-register employee 10's faces as three rows, matching the count asserted
        // after the first send.
        new CadastroFuncionarioReconFacialDB().recadastrar(10, Arrays.asList("[1]", "[2]", "[3]"));

        enviar();
        assertEquals(1, servidor.consultar("SELECT * FROM REPN_BATIDA WHERE NSR_MOBILE = upper(?)", batida.getNsrMobile()).length());
        assertEquals(3, servidor.consultar("SELECT * FROM CADASTRO_FUNC_RECON_FACIAL WHERE FK_CADASTRO = 10 AND LOG = 1").length());

        // Emptying the server makes any resend visible in the counts below.
        servidor.consultar("DELETE FROM REPN_BATIDA");
        servidor.consultar("DELETE FROM CADASTRO_FUNC_RECON_FACIAL");
        enviar();
        assertEquals(0, servidor.consultar("SELECT * FROM REPN_BATIDA").length());
        assertEquals(0, servidor.consultar("SELECT * FROM CADASTRO_FUNC_RECON_FACIAL").length());
        servidor.parar();
    }

    /**
     * BuscaRegistros runs before execute. The one-element array lets the anonymous callback set
     * the flag that esperar polls. An error callback throws an AssertionError on whatever thread
     * calls it.
     */
    private static void enviar() throws Exception {
        boolean[] enviado = {false};
        ControleReplicacaoEnvioRegistro envio = new ControleReplicacaoEnvioRegistro();
        envio.BuscaRegistros();
        envio.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
            @Override
            public void OnSucesso() {
                enviado[0] = true;
            }

            @Override
            public void OnErro(String pErro) {
                throw new AssertionError(pErro);
            }
        });
        envio.execute();
        ServidorTeste.esperar(() -> enviado[0]);
    }
}
