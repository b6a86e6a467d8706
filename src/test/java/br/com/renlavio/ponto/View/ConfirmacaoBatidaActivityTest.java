/*
 * Tests the punch confirmation screen. From intent extras it saves one row in repn_batida, shows
 * the employee, company and address, sends the row to the local server, can print a receipt on a
 * paired Bluetooth printer or email one, and finishes with RESULT_OK 3 s later. The setup starts
 * the server and seeds company 3 with address 5, employee 10 and one REP. Tests turn on REP
 * options such as selfie, card, printing or email and save them before opening the screen. Punches
 * are checked by querying the device database and the server table by NSR.
 */
package br.com.renlavio.ponto.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.Email;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.Camera2.CameraActivity;
import br.com.renlavio.ponto.Camera2.QRCodeCaptureActivity;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.replicador.ServidorTeste;
import futura.android.basedados.br.BaseDados;
import futura.android.util.br.FuncoesUteis;
import genericFutura.bluetooth.BluetoothPrinterBuilder;
import standin.datasnap.ServidorDataSnap;

@RunWith(RobolectricTestRunner.class)
public class ConfirmacaoBatidaActivityTest {

	/** 13/03/2026 08:15:42 */
	private static final long AGORA = new GregorianCalendar(2026, 2, 13, 8, 15, 42).getTimeInMillis();

	/**
	 * Holds the selfie file and the QR frame image, and is deleted after each test.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Kept so tests can change its options and save the same row again; its generated id is
	 * compared with fk_rep.
	 */
	private Repn repn;
	private ServidorDataSnap servidor;

	@Before
	public void preparar() throws Exception {
		// The server starts before any screen, so the collector serial it stores is what ends up
		// in identificacao_coletor.
		servidor = ServidorTeste.iniciar("TK7Q2M9X", "5E3A1C0B9D7F2468");
		CadastroPontoEmpresa empresa = new CadastroPontoEmpresa();
		empresa.setId(3);
		empresa.setRazaoSocial("Padaria Boa Massa");
		empresa.setCnpjCPF("12345678000199");
		empresa.Save();
		CadastroPontoEndereco endereco = new CadastroPontoEndereco();
		endereco.setId(5);
		// The address belongs to company 3, and its id 5 is the end_prestacao_servico_id the
		// intents pass.
		endereco.setCadastroInteger(3);
		endereco.setLogradouro("Rua das Flores");
		endereco.setNumero("10");
		endereco.Save();
		CadastroPontoFuncionario func = new CadastroPontoFuncionario();
		func.Novo();
		func.setId(10);
		func.setRazaoSocial("Maria Silva");
		func.setFantasia("Maria");
		func.setPis("12345678901");
		func.setEmail("maria@example.com");
		func.setCodigoCartao("CARTAO-0042");
		func.setEmpresa(3);
		func.Save();
		repn = new Repn();
		repn.Novo();
		repn.setSenhaAdmin("1234");
		repn.setEmpresaInteger(3);
		repn.Save();
	}

	@After
	public void parar() throws Exception {
		servidor.parar();
	}

	/**
	 * The extras of a keypad punch for employee 10 at AGORA, company 3 and address 5. Other tests
	 * add the image, score or other extras on top of this base.
	 */
	private static Intent batidaDoTeclado() {
		return new Intent(RuntimeEnvironment.getApplication(), ConfirmacaoBatidaActivity.class)
				.putExtra("batida_funcionario_ponto_execute", true)
				.putExtra("batida_funcionario_ponto_id", 10)
				.putExtra("batida_funcionario_ponto_data_hora", AGORA)
				.putExtra("batida_funcionario_ponto_empresa_id", 3)
				.putExtra("batida_funcionario_ponto_end_prestacao_servico_id", 5);
	}

	private static ActivityController<ConfirmacaoBatidaActivity> abrir(Intent intent) {
		return Robolectric.buildActivity(ConfirmacaoBatidaActivity.class, intent).setup();
	}

	private static String texto(Activity tela, int id) {
		return ((TextView) tela.findViewById(id)).getText().toString();
	}

	/** The punches saved on the device, on the first one (null: none). */
	private static Cursor batidas() {
		return BaseDados.getInstance().select("SELECT * FROM repn_batida", null);
	}

	private static String coluna(Cursor c, String nome) {
		return c.getString(c.getColumnIndexOrThrow(nome));
	}

	/**
	 * The number of server rows carrying this NSR, taken from the length of the query result.
	 */
	private int enviadas(String nsr) throws Exception {
		return servidor.consultar("SELECT * FROM REPN_BATIDA WHERE NSR_MOBILE = ?", nsr).length();
	}

	/**
	 * Adapts a throwing Callable to ServidorTeste.esperar. A checked exception becomes an
	 * AssertionError, so the test fails with its cause instead of the loop swallowing it.
	 */
	private static void esperar(Callable<Boolean> condicao) throws Exception {
		ServidorTeste.esperar(() -> {
			try {
				return condicao.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** The screen closes itself 3 s after the save. */
	private static void fechaSozinha(Activity tela) {
		// The finish is delayed 3 s after the save, so the clock is advanced exactly that far
		// before both the finishing state and the result code are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(tela.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
	}

	/**
	 * Encodes the image as JPEG bytes in memory for the image extra.
	 */
	private static byte[] jpeg(BufferedImage imagem) throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		ImageIO.write(imagem, "jpg", saida);
		return saida.toByteArray();
	}

	@Test
	public void batidaDoTecladoGravadaMostradaEnviadaEFechada() throws Exception {
		ConfirmacaoBatidaActivity tela = abrir(batidaDoTeclado()).get();

		Cursor c = batidas();
		assertEquals(1, c.getCount());
		String nsr = coluna(c, "nsr_mobile");
		// 36 characters is the length of a UUID written with its four hyphens.
		assertEquals(36, nsr.length());
		assertEquals("10", coluna(c, "fk_funcionario"));
		assertEquals(String.valueOf(repn.getId()), coluna(c, "fk_rep"));
		assertEquals("3", coluna(c, "fk_empresa"));
		assertEquals("2026-03-13", coluna(c, "data"));
		// AGORA has 42 seconds, but the stored time is 08:15:00 and the screen shows 08:15, so
		// seconds are dropped.
		assertEquals("08:15:00", coluna(c, "hora"));
		assertEquals(String.valueOf(FuncoesUteis.getFusoHorarioMarcacao()), coluna(c, "fuso_marcacao"));
		// The street and number are joined as "street, number" and upper-cased.
		assertEquals("RUA DAS FLORES, 10", coluna(c, "end_prestacao_servico"));
		assertEquals("5E3A1C0B9D7F2468", coluna(c, "identificacao_coletor"));

		assertEquals("MARIA SILVA", texto(tela, R.id.ConfirmacaoBatida_NomeFuncionario));
		// The 11 PIS digits are shown grouped 3.5.2-1: 12345678901 becomes 123.45678.90-1.
		assertEquals("123.45678.90-1", texto(tela, R.id.ConfirmacaoBatida_PIS));
		assertEquals("08:15", texto(tela, R.id.ConfirmacaoBatida_DataHora));
		// The screen text is upper-cased before comparing, so the stored NSR is in upper case
		// while the case shown on screen is not checked.
		assertEquals(nsr, texto(tela, R.id.ConfirmacaoBatida_UUID).toUpperCase());
		assertEquals("PADARIA BOA MASSA", texto(tela, R.id.ConfirmacaoBatida_Empresa));
		assertEquals("12345678000199", texto(tela, R.id.ConfirmacaoBatida_CNPJ));
		assertEquals("RUA DAS FLORES, 10", texto(tela, R.id.ConfirmacaoBatida_Endereco));

		// The send must reach the server before the 3 s close is checked.
		esperar(() -> enviadas(nsr) == 1);
		fechaSozinha(tela);
	}

	@Test
	public void telaRecriadaNaoGravaOutraBatida() {
		// Recreation rebuilds the screen with the same intent, and the count must stay at one, so
		// saving on creation does not repeat.
		abrir(batidaDoTeclado()).recreate();

		assertEquals(1, batidas().getCount());
	}

	@Test
	public void batidaDoRostoOfflineFicaPendenteEFecha() throws Exception {
		ConnectivityManager rede = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the punch must still be saved and the screen must still close,
		// but nothing may reach the server.
		shadowOf(rede).setActiveNetworkInfo(null);
		Intent intent = batidaDoTeclado()
				.putExtra("batida_funcionario_ponto_imagem", jpeg(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB)))
				.putExtra("batida_funcionario_ponto_justificativa_score", 0.85f);
		ConfirmacaoBatidaActivity tela = abrir(intent).get();

		Cursor c = batidas();
		// The float score 0.85f is stored as the text "0.85".
		assertEquals("0.85", coluna(c, "justificativa"));
		assertFalse(coluna(c, "self").isEmpty());
		fechaSozinha(tela);
		// Checked after the close, so no send happened during the screen's life.
		assertEquals(0, enviadas(coluna(c, "nsr_mobile")));
	}

	/** With the selfie on, the screen asks CameraActivity for the photo; returns the request. */
	private ShadowActivity.IntentForResult pedirSelfie(ConfirmacaoBatidaActivity tela) throws Exception {
		// With the selfie on, the first thing started must be the camera for a result.
		ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), pedido.intent.getComponent().getClassName());
		// No row exists yet, so the punch waits for the photo.
		assertNull(batidas());
		return pedido;
	}

	@Test
	public void selfieDaCameraGravadaEmBase64() throws Exception {
		repn.setMobileCapturaSelf(true);
		repn.Save();
		ConfirmacaoBatidaActivity tela = abrir(batidaDoTeclado()).get();
		ShadowActivity.IntentForResult pedido = pedirSelfie(tela);
		File foto = pasta.newFile("foto.jpg");
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", foto);

		// The camera's answer carries only the file path; the screen reads the file from that
		// path.
		shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().putExtra("file_absolute_path", foto.getAbsolutePath()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// The self column holds Base64; the decoded bytes start with FF D8, the JPEG
		// start-of-image marker.
		byte[] self = Base64.decode(coluna(batidas(), "self"), Base64.DEFAULT);
		assertEquals((byte) 0xFF, self[0]);
		assertEquals((byte) 0xD8, self[1]);
		// The photo file is deleted once its content is stored.
		assertFalse(foto.exists());
	}

	@Test
	public void selfieCanceladaFechaSemBatida() throws Exception {
		repn.setMobileCapturaSelf(true);
		repn.Save();
		ConfirmacaoBatidaActivity tela = abrir(batidaDoTeclado()).get();

		// A cancelled camera with no data must finish the screen at once.
		shadowOf(tela).receiveResult(pedirSelfie(tela).intent, Activity.RESULT_CANCELED, null);

		assertTrue(tela.isFinishing());
		// Idling 2 s gives any pending work time to run, and still no row may appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(batidas());
	}

	@Test
	public void cartaoDoFuncionarioLidoPeloQRCodeConfirmaABatida() throws Exception {
		repn.setUtilizaBatidaCartao(true);
		repn.Save();
		// The QR content equals the card code given to employee 10 in the setup.
		BitMatrix qr = new QRCodeWriter().encode("CARTAO-0042", BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage imagem = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		// Dark modules become black pixels and the rest white, giving a plain 240×240 frame a
		// decoder can read.
		for (int x = 0; x < 240; x++)
			for (int y = 0; y < 240; y++)
				imagem.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
		ImageIO.write(imagem, "png", pasta.newFile("frame.png"));
		// Sets the property to the folder holding the frame, and the finally block clears it so no
		// later test sees it. Camera permission is granted so the reader does not ask for it.
		System.setProperty("ponto.camera.frames", pasta.getRoot().getPath());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		ConfirmacaoBatidaActivity tela = abrir(batidaDoTeclado()).get();
		// With card punching on, the QR reader is started first and nothing is saved until it
		// answers.
		ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
		assertEquals(QRCodeCaptureActivity.class.getName(), pedido.intent.getComponent().getClassName());
		assertNull(batidas());
		Activity leitor = Robolectric.buildActivity(QRCodeCaptureActivity.class, pedido.intent).setup().get();
		try {
			// Polls up to 100 times at 50 ms, about 5 s, idling the main looper until the reader
			// finishes with its result.
			for (int i = 0; i < 100 && !leitor.isFinishing(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			System.clearProperty("ponto.camera.frames");
		}
		// Hands the reader's result code and intent back to the confirmation screen as if the
		// reader had returned.
		shadowOf(tela).receiveResult(pedido.intent, shadowOf(leitor).getResultCode(), shadowOf(leitor).getResultIntent());

		assertEquals(1, batidas().getCount());
	}

	/** Bluetooth on, with paired devices of these names. */
	private List<BluetoothDevice> pareados(String... nomes) {
		// Addresses end in 5 followed by the list index, giving 00:11:22:33:44:50, then :51 and so
		// on, which keeps them well formed for up to ten names.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		List<BluetoothDevice> pareados = new ArrayList<>();
		for (String nome : nomes) {
			pareados.add(ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + pareados.size()));
			shadowOf(pareados.get(pareados.size() - 1)).setName(nome);
		}
		BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
		shadowOf(manager.getAdapter()).setEnabled(true);
		shadowOf(manager.getAdapter()).setBondedDevices(new HashSet<>(pareados));
		return pareados;
	}

	/**
	 * Turns printing on for the named printer with the generic text type and saves the REP before
	 * the screen reads it.
	 */
	private void imprimeNa(String nome) throws Exception {
		repn.setMobileImprime(true);
		repn.setImpressoraBluetoothNome(nome);
		repn.setImpressoraBluetoothTipo(BluetoothPrinterBuilder.BluetoothPrinterType.GENERIC_TEXT);
		repn.Save();
	}

	@Test
	public void impressoraEscolhidaNaAdministracaoRecebeOComprovante() throws Exception {
		// Only printing is turned on and no printer name is set, so the name must come from the
		// admin screen.
		BluetoothDevice impressora = pareados("OUTRA", "MPT-II").get(1);
		repn.setMobileImprime(true);
		repn.Save();
		ActivityAdmin admin = Robolectric.buildActivity(ActivityAdmin.class).setup().get();
		ListView opcoes = admin.findViewById(R.id.Lista_lvItens);
		// Item 3 of the admin list opens the choice of paired printers, and the index of MPT-II is
		// looked up so the order of the items does not matter.
		opcoes.performItemClick(opcoes.getAdapter().getView(3, null, opcoes), 3, 3);
		ShadowAlertDialog escolha = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		escolha.clickOnItem(Arrays.asList(escolha.getItems()).indexOf("MPT-II"));
		abrir(batidaDoTeclado());

		// Uses the standard Serial Port Profile UUID; the shadow socket's sink collects what the
		// screen wrote to the printer.
		InputStream recebido = shadowOf(impressora.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
		esperar(() -> recebido.available() > 0);
		byte[] bytes = new byte[recebido.available()];
		recebido.read(bytes);
		String texto = new String(bytes, "ISO-8859-1");
		assertTrue(texto, texto.contains("MARIA SILVA"));
		// The receipt prints the PIS unformatted, unlike the grouped form on screen.
		assertTrue(texto, texto.contains("PIS: 12345678901"));
	}

	@Test
	public void falhaDaImpressoraNaoParaABatida() throws Exception {
		// Only OUTRA is paired, so the configured MPT-II cannot be found.
		pareados("OUTRA");
		imprimeNa("MPT-II");
		ConfirmacaoBatidaActivity tela = abrir(batidaDoTeclado()).get();

		String nsr = coluna(batidas(), "nsr_mobile");
		esperar(() -> enviadas(nsr) == 1);
		// The missing printer only logs an error under tag ERROR; the punch is still sent and the
		// screen still closes.
		assertTrue(ShadowLog.getLogsForTag("ERROR").stream().anyMatch(l -> l.msg.equals("Impressora MPT-II não pareada.")));
		fechaSozinha(tela);
	}

	@Test
	public void comprovantePorEmailComAnexoRepn() throws Exception {
		// Port 0 lets GreenMail take a free port, which the email config then reads back.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			Email cfg = new Email();
			cfg.setId(1);
			cfg.setEmail("ponto@empresa.example");
			cfg.setProvedor("127.0.0.1");
			cfg.setPorta(smtp.getSmtp().getPort());
			cfg.setComAutenticacao(false);
			cfg.Save();
			// The REP points at email config 1 with confirmation on, and the recipient is the
			// employee's address.
			repn.setEmailConfigInteger(1);
			repn.setMobileEmailConfirmacao(true);
			repn.Save();

			abrir(batidaDoTeclado());

			esperar(() -> smtp.getReceivedMessages().length == 1);
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Comprovante de ponto 13/03/2026 08:15", mail.getSubject());
			assertEquals("maria@example.com", mail.getAllRecipients()[0].toString().toLowerCase());
			MimeMultipart partes = (MimeMultipart) mail.getContent();
			// The last body part is the attachment, named after the employee and ending in
			// _batida.repn.
			String anexo = partes.getBodyPart(partes.getCount() - 1).getFileName();
			assertTrue(anexo, anexo.startsWith("MARIA") && anexo.endsWith("_batida.repn"));
			String repnTexto = new String(partes.getBodyPart(partes.getCount() - 1).getInputStream().readAllBytes());
			// The attachment body is Base64 and must decode to exactly one record line ending in
			// CRLF.
			assertEquals("0000000013130320260815012345678901\r\n", new String(Base64.decode(repnTexto, Base64.DEFAULT)));
			// After sending, the row's enviar_email flag must become N.
			esperar(() -> "N".equals(coluna(batidas(), "enviar_email")));
		} finally {
			smtp.stop();
		}
	}
}
