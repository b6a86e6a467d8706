/*
 * Feeds the QR capture screen one generated frame and checks its result against the card code
 * passed in the intent. lerCartao encodes the given text with ZXing as a 240×240 QR matrix and
 * writes it as frame.png in a JUnit temporary folder. It then sets ponto.camera.frames to that
 * folder, grants the camera permission and starts the screen, expecting card CARTAO-0042. A
 * matching code ends with RESULT_OK; any other code ends with RESULT_CANCELED and a toast showing
 * qr_code_cartao_invalido. The after-method clears the property.
 */
package br.com.renlavio.ponto.Camera2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import br.com.renlavio.ponto.R;

@RunWith(RobolectricTestRunner.class)
public class QRCodeCaptureActivityTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@After
	public void limpar() {
		System.clearProperty("ponto.camera.frames");
	}

	/** A câmera vê o QR Code com o texto dado; devolve a tela depois de fechada. */
	private Activity lerCartao(String textoDoQRCode) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(textoDoQRCode, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage imagem = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		// A set module becomes black (0) and an unset one white (0xFFFFFF); BitMatrix.get takes x
		// then y, the same order as setRGB.
		for (int x = 0; x < 240; x++)
			for (int y = 0; y < 240; y++)
				imagem.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
		ImageIO.write(imagem, "png", new File(pasta.getRoot(), "frame.png"));
		System.setProperty("ponto.camera.frames", pasta.getRoot().getPath());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		// qr_code_codigo_cartao is the expected card code that the scanned text is compared
		// against.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeCaptureActivity.class)
				.putExtra("qr_code_codigo_cartao", "CARTAO-0042");
		Activity tela = Robolectric.buildActivity(QRCodeCaptureActivity.class, intent).setup().get();
		// Up to 100 rounds of 50 ms, about 5 seconds, for decoding to finish; idle() runs the
		// queued main-looper tasks each round.
		for (int i = 0; i < 100 && !tela.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return tela;
	}

	@Test
	public void cartaoDoFuncionarioConfirma() throws Exception {
		Activity tela = lerCartao("CARTAO-0042");
		assertEquals(true, tela.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
	}

	@Test
	public void cartaoDeOutroNaoConfirma() throws Exception {
		Activity tela = lerCartao("CARTAO-0099");
		assertEquals(true, tela.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tela).getResultCode());
		assertEquals(tela.getString(R.string.qr_code_cartao_invalido), ShadowToast.getTextOfLatestToast());
	}
}
