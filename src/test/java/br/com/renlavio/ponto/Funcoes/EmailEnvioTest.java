/*
 * Sends a clock-in receipt through EmailEnvio to an in-process GreenMail SMTP server and inspects
 * the one message it receives. The message must have the given subject and recipient and three
 * parts. The parts are the HTML body, the base64 selfie attached as self.jpg, and the file
 * attachment under its own name with its content unchanged. The finally block stops the server
 * even when an assertion fails.
 */
package br.com.renlavio.ponto.Funcoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import br.com.renlavio.ponto.Cadastro.Email;

@RunWith(RobolectricTestRunner.class)
public class EmailEnvioTest {

	@Test
	public void comprovanteChegaAoServidorComSelfEAnexo() throws Exception {
		// Port 0 lets GreenMail choose a free port, which is read back below and copied into the
		// Email settings with the user and password set here.
		GreenMail servidor = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		servidor.setUser("ponto@empresa.example", "PONTO", "segredo");
		servidor.start();
		try {
			Email cfg = new Email();
			cfg.setProvedor("127.0.0.1");
			cfg.setPorta(servidor.getSmtp().getPort());
			cfg.setComAutenticacao(true);
			cfg.setUsuario("PONTO");
			cfg.setSenha("segredo");
			File anexo = File.createTempFile("MARIA42_batida", ".repn");
			Files.write(anexo.toPath(), "MDAwMQ==".getBytes());
			// The selfie is handed over as base64 text; NO_WRAP keeps it free of line breaks.
			String self = Base64.encodeToString(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2}, Base64.NO_WRAP);

			// Arguments in order: subject, HTML body, sender, recipient, base64 selfie and
			// attachment path, as the assertions below match them.
			new EmailEnvio(cfg).sendMail("Comprovante de ponto", "<p>Maria</p>", "ponto@empresa.example", "maria@example.com", self, anexo.getAbsolutePath());

			MimeMessage[] recebidas = servidor.getReceivedMessages();
			assertEquals(1, recebidas.length);
			assertEquals("Comprovante de ponto", recebidas[0].getSubject());
			assertEquals("maria@example.com", recebidas[0].getAllRecipients()[0].toString());
			MimeMultipart partes = (MimeMultipart) recebidas[0].getContent();
			assertEquals(3, partes.getCount());
			assertTrue(partes.getBodyPart(0).getContent().toString().contains("<p>Maria</p>"));
			assertEquals("self.jpg", partes.getBodyPart(1).getFileName());
			assertEquals(anexo.getName(), partes.getBodyPart(2).getFileName());
			// The attachment body equals the text written to the file, so the file is attached
			// byte for byte.
			assertEquals("MDAwMQ==", new String(partes.getBodyPart(2).getInputStream().readAllBytes()));
		} finally {
			servidor.stop();
		}
	}
}
