/*
 * Runs the photo screen under Robolectric with activity contexts switched on through a system
 * property, which the after-method clears so it does not reach other tests. The first test grants
 * the camera permission, clicks the shutter and pumps the looper until the screen finishes. It
 * then reads the file path from the result and checks that the image decodes 640 pixels wide. The
 * second test starts a ServidorSntp with a 90-second offset, clicks, destroys the screen at once
 * and checks that no activity was started afterwards. The third denies the permission and checks
 * that a pause and resume do not ask again.
 */
package br.com.renlavio.ponto.Camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import br.com.renlavio.ponto.R;
import standin.ServidorSntp;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	@After
	public void limpar() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void fotoTiradaVoltaComOCaminhoDoJpeg() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Sem rede a foto é tirada sem consultar o horário da rede
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// Como no aparelho, a tela tem um display (o fragment lê a rotação dele)
		System.setProperty("robolectric.createActivityContexts", "true");
		Activity tela = Robolectric.buildActivity(CameraActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tela.findViewById(R.id.picture).isEnabled());
		tela.findViewById(R.id.picture).performClick();
		// Up to 50 rounds of 20 ms real sleep, each advancing the looper by 100 ms, for the
		// capture and save to finish before the result is read.
		for (int i = 0; i < 50 && !tela.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
		// The result intent carries the absolute path under file_absolute_path, and the file is
		// read back from disk.
		byte[] jpeg = Files.readAllBytes(Paths.get(shadowOf(tela).getResultIntent().getStringExtra("file_absolute_path")));
		assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void sairAntesDoHorarioDaRedeNaoAbreOBloqueio() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		System.setProperty("robolectric.createActivityContexts", "true");
		try (ServidorSntp ntp = new ServidorSntp().pontoApontar()) {
			// An offset of 90 000 ms is more than one minute, which NTPServerTest shows
			// getDiferencaInMinutes reports as a difference above 1.
			ntp.setDesvioMillis(90_000);
			ActivityController<CameraActivity> tela = Robolectric.buildActivity(CameraActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idle();
			tela.get().findViewById(R.id.picture).performClick();
			// The screen is torn down right after the click, while the network time check it
			// triggered may still be pending.
			tela.pause().stop().destroy();
			// Keeps the looper running for 20 rounds so any late callback from the click gets its
			// chance to start an activity before the check.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertNull(shadowOf(tela.get()).getNextStartedActivity());
		}
	}

	@Test
	public void permissaoNegadaNaoEhPedidaDeNovoAoVoltar() {
		System.setProperty("robolectric.createActivityContexts", "true");
		ActivityController<CameraActivity> controle = Robolectric.buildActivity(CameraActivity.class).setup();
		Activity tela = controle.get();
		// The permission request made while the activity was being set up.
		ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
		tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		shadowOf(Looper.getMainLooper()).idle();
		controle.pause().resume();
		// assertSame shows that the last request is still the very object from setup, so the
		// resume made no new request.
		assertSame(pedido, shadowOf(tela).getLastRequestedPermission());
	}
}
