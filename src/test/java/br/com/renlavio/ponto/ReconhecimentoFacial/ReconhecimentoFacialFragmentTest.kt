/*
 * Runs MainActivity end to end with facial recognition switched on. The camera is fed frames from
 * a folder named by a system property, and the tests watch which fragment fills the container and
 * which activity gets started. Before each test the setup saves a company, a REP with facial
 * punches, a countdown and an admin password, and one active employee, and it turns on an import
 * flag preference. After each test the activity is torn down and the camera provider and every
 * camera owner are released, since these outlive the test. States that depend on timing are polled
 * with espera rather than assumed.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.CadastroReconhecimentoFacial.CadastroReconhecimentoFacialActivityTest.Companion.espera
import br.com.renlavio.ponto.CadastroReconhecimentoFacial.CadastroReconhecimentoFacialActivityTest.Companion.pastaFrames
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB
import br.com.renlavio.ponto.MainActivity
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCaseTest.Companion.frame
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ModoImagem
import br.com.renlavio.ponto.RegistroManual.RegistroManualFragment
import br.com.renlavio.ponto.View.ConfirmacaoBatidaActivity
import br.com.renlavio.ponto.constantes.ConstantesPonto

import futura.android.util.br.FuncoesUteis

import java.io.File

import kotlin.math.abs

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReconhecimentoFacialFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun dados() {
        CadastroPontoEmpresa().apply { id = 3; chk_empresa = true; Save() }
        Repn().apply {
            Novo(); senhaAdmin = "1234"; empresaInteger = 3; mobileBatidaReconFacial = true
            mobileTempoContador = Repn.RepTempoContador.TMP_1; Save()
        }
        FuturaMobilePontoApplication.getRepnRefresh()
        CadastroPontoFuncionario().apply {
            Novo(); id = 10; razaoSocial = "MESSI"; empresa = 3; statusInteger = 1; setUtilizaPontoMobileInteger(1); Save()
        }
        FuncoesUteis.setBooleanSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The activity is a visual context, as on a device: the camera code reads its display.
        System.setProperty("robolectric.createActivityContexts", "true")
    }

    private var tela: ActivityController<MainActivity>? = null

    @After
    fun limpa() {
        // The camera and its owner outlive the test in this class loader.
        tela?.pause()?.stop()?.destroy()
        // unbindAll detaches the use cases bound by this test's activity. forceRelease then frees
        // every value of CameraOwner, so the next test can claim the camera again.
        ProcessCameraProvider.getInstance(app).get().unbindAll()
        CameraResourceShared.CameraOwner.values().forEach { CameraResourceShared.forceRelease(it, "fim do teste") }
        // Clearing the property means the next test uses injected frames only if it passes some to
        // abreMain.
        System.clearProperty("ponto.camera.frames")
        System.clearProperty("robolectric.createActivityContexts")
    }

    /**
     * With frames, it writes them to a folder and points ponto.camera.frames at that folder before
     * the activity is built, so the camera sees them from the start. The controller is kept in
     * tela so limpa can destroy it.
     */
    private fun abreMain(vararg frames: Bitmap): MainActivity {
        if (frames.isNotEmpty()) System.setProperty("ponto.camera.frames", pastaFrames(*frames).path)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { tela = it }.get()
    }

    private fun MainActivity.tela() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Sum of the absolute RGB differences: 0 for equal colours and up to 765 for black against
     * white. It is used to tell which frame a pixel came from.
     */
    private fun distancia(a: Int, b: Int) =
        abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b))

    /**
     * Pulls started activities until the queue is empty or a confirmation intent turns up, and
     * returns that intent or null. Reading consumes entries, so a later call won't see the same
     * intent again.
     */
    private fun batida() = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.component?.className == ConfirmacaoBatidaActivity::class.java.name }

    @Test
    fun funcionarioCadastradoReconhecidoBateComAFotoDoQuadroReconhecido() {
        // Builds an enrolment vector from one crop of the photo for employee 10.
        val rec = runBlocking {
            novoImageVectorUseCase(app).createCadastroFaceRecord(frame("messi5.jpg", 185, 53), 10L, "MESSI", ModoImagem.FRONTAL).getOrThrow()
        }
        // Stores three records for employee 10. Each record is text holding the model's prefix tag
        // followed by the list of embedding values.
        CadastroFuncionarioReconFacialDB().recadastrar(10, List(3) { "<modelo:${rec.embeddingModel.prefix}>${rec.faceEmbedding!!.toList()}" })
        // A nearby crop of the same photo, 10 px further right and 5 px higher, so recognition has
        // to match a shifted face rather than the exact enrolled pixels.
        val rosto = frame("messi5.jpg", 195, 48)
        val main = abreMain(rosto)
        espera { main.tela() is ReconhecimentoFacialFragment }
        // Waits for the countdown to become visible, which shows recognition has started, before
        // the frames are swapped.
        espera { main.findViewById<View>(R.id.tv_countdown)?.visibility == View.VISIBLE }
        // Later frames differ: a red band under the face.
        val outro = rosto.copy(Bitmap.Config.ARGB_8888, true).apply { Canvas(this).drawRect(0f, 440f, 640f, 480f, Paint().apply { color = Color.RED }) }
        val pasta = File(System.getProperty("ponto.camera.frames")!!)
        // Replaces 0.png in the frame folder with the red-banded copy. Any frame delivered from
        // now on differs in the bottom 40 rows, which the pixel check at y=470 relies on.
        pastaFrames(outro).listFiles()!!.single().renameTo(File(pasta, "0.png"))

        var intent: android.content.Intent? = null
        espera { batida()?.also { intent = it } != null }
        val extras = intent!!.extras!!
        assertEquals(10, extras.getInt("batida_funcionario_ponto_id"))
        assertEquals(3, extras.getInt("batida_funcionario_ponto_empresa_id"))
        assertTrue(extras.getBoolean("batida_funcionario_ponto_execute"))
        // A positive recognition score must be passed along with the punch.
        assertTrue(extras.getFloat("batida_funcionario_ponto_justificativa_score") > 0f)
        val jpeg = extras.getByteArray("batida_funcionario_ponto_imagem")!!
        val foto = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The attached photo is full frame width, 640 px, not a crop of the face.
        assertEquals(640, foto.width)
        val p = foto.getPixel(320, 470)
        // The pixel at (320, 470) must be closer to the original frame than to pure red. This
        // shows the attached image is the recognised frame and not one delivered later.
        assertTrue(distancia(p, rosto.getPixel(320, 470)) < distancia(p, Color.RED))
    }

    @Test
    fun rostoDeNinguemNaoBateEVoltaAoTeclado() {
        // A crop from a photo that was never enrolled. The screen first shows recognition, then
        // falls back to the manual keypad, and no confirmation is started.
        val main = abreMain(frame("basketball1.png", 12, 51))
        espera { main.tela() is ReconhecimentoFacialFragment }
        espera { main.tela() is RegistroManualFragment }
        assertNull(batida())
    }

    @Test
    fun registroManualDeixaOTecladoPor15s() {
        val main = abreMain(frame("basketball1.png", 12, 51))
        espera { main.tela() is ReconhecimentoFacialFragment }
        main.findViewById<View>(R.id.button_cadastrar_normal).performClick()
        // Polls in 500 ms steps until the keypad fragment is in place and its manual-punch label
        // is shown.
        espera(passo = 500) { main.tela() is RegistroManualFragment && main.findViewById<View>(R.id.MainActivity_tvBatidaManual).isShown }
        val inicio = SystemClock.uptimeMillis()
        // Every poll asserts that the keypad is still showing until more than 10 seconds of uptime
        // have passed, so an early return to recognition fails the test at that poll.
        espera(passo = 500) { assertTrue(main.tela() is RegistroManualFragment); SystemClock.uptimeMillis() - inicio > 10_000 }
        // After that the screen must go back to recognition by itself.
        espera(passo = 500) { main.tela() is ReconhecimentoFacialFragment }
    }

    @Test
    fun telaAntigaDestruidaDepoisDaNovaNaoVoltaAoTeclado() {
        // An older activity is left paused and stopped, then destroyed after the new one reaches
        // recognition. Its teardown must not leave ativaTecladoBatidaManual switched on.
        val antiga = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        val main = abreMain(frame("basketball1.png", 12, 51))
        espera { main.tela() is ReconhecimentoFacialFragment }
        antiga.destroy()
        assertFalse(MainActivity.ativaTecladoBatidaManual)
    }

    @Test
    fun watchdogReabreCameraQueParouDeEntregarQuadros() {
        // Opened without injected frames; only the camera state is watched here.
        abreMain()
        val provider = ProcessCameraProvider.getInstance(app).get()
        val estado = provider.availableCameraInfos.single().cameraState
        espera { estado.value!!.type == CameraState.Type.OPEN }
        // unbindAll closes the camera from outside the activity, so frames stop arriving. The test
        // then waits in 500 ms steps for the camera to report OPEN again.
        provider.unbindAll()
        assertEquals(CameraState.Type.CLOSED, estado.value!!.type)
        espera(passo = 500) { estado.value!!.type == CameraState.Type.OPEN }
    }
}
