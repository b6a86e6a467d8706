/*
 * Compares NTPServer.Now() with the device clock while a ServidorSntp answers with an adjustable
 * offset. With no offset the difference stays within one minute, and 90 seconds either way reads
 * as more than one. Once the server is closed, Now() returns null.
 */
package br.com.renlavio.ponto.Funcoes;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import standin.ServidorSntp;

public class NTPServerTest {

    @Test
    public void relogioDoAparelhoForaDoHorarioDaRede() throws Exception {
        try (ServidorSntp vServidor = new ServidorSntp().pontoApontar()) {
            assertTrue(NTPServer.getDiferencaInMinutes(NTPServer.Now(), new Date()) <= 1);
            vServidor.setDesvioMillis(90_000);
            assertTrue(NTPServer.getDiferencaInMinutes(NTPServer.Now(), new Date()) > 1);
            vServidor.setDesvioMillis(-90_000);
            assertTrue(NTPServer.getDiferencaInMinutes(NTPServer.Now(), new Date()) > 1);
        }
    }

    @Test
    public void servidorForaDoArNaoDaHorario() throws Exception {
        new ServidorSntp().pontoApontar().close();
        assertNull(NTPServer.Now());
    }
}
