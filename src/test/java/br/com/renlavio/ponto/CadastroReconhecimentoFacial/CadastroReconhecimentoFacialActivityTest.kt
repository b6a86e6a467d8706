package br.com.renlavio.ponto.CadastroReconhecimentoFacial

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import org.robolectric.RuntimeEnvironment

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.ReconhecimentoFacialViewModel
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.usecase.ControleReconhecimentoFacialUseCase

import java.io.File
import java.nio.file.Files
import java.time.Duration

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CadastroReconhecimentoFacialActivityTest {

    @Before
    fun dados() {
        CadastroPontoEmpresa().apply { id = 3; chk_empresa = true; Save() }
        Repn().apply { Novo(); senhaAdmin = "1234"; empresaInteger = 3; mobileBatidaReconFacial = true; Save() }
        FuturaMobilePontoApplication.getRepnRefresh()
        CadastroPontoFuncionario().apply {
            Novo(); id = 10; razaoSocial = "MESSI"; empresa = 3; mobileCodigoBatida = "1234"
            statusInteger = 1; setUtilizaPontoMobileInteger(1); Save()
        }
        System.setProperty("ponto.camera.frames", pastaFrames(frame("messi5.jpg", 185, 53)).path)
    }

    @After
    fun limpa() {
        System.clearProperty("ponto.camera.frames")
    }

    @Test
    fun codigoDoFuncionarioTresRostosGravadosEReconhecidoDepois() {
        val cache = ControleReconhecimentoFacialUseCase().apply { inicializarReconhecimento(true) }
        val activity = Robolectric.buildActivity(CadastroReconhecimentoFacialActivity::class.java).setup().get()
        digita(activity, "1234")
        val capturar = activity.findViewById<Button>(R.id.CameraCadReconFacial_btnCapturar)
        assertTrue(activity.findViewById<View>(R.id.CameraCadReconFacial_preview).isShown)

        val fotos = activity.findViewById<TextView>(R.id.CameraCadReconFacial_tvFotos)
        for (i in 1..3) {
            espera { capturar.isEnabled }
            capturar.performClick()
            espera { fotos.text.startsWith("Fotos: $i") || activity.isFinishing }
        }
        espera { activity.isFinishing }
        assertTrue(CameraResourceShared.isNewFace)

        assertEquals(3, CadastroFuncionarioReconFacialDB().getAll().count { it["id"] == "10" })
        CameraResourceShared.isFaceDetector = true
        cache.inicializarReconhecimento()
        val app = RuntimeEnvironment.getApplication()
        val reconhecido = runBlocking { ReconhecimentoFacialViewModel(app).recognizeFaces(frame("messi5.jpg", 195, 48)) }
        assertEquals(10L, reconhecido.single().personID)
    }

    @Test
    fun codigoDesconhecidoRecusado() {
        val activity = Robolectric.buildActivity(CadastroReconhecimentoFacialActivity::class.java).setup().get()
        digita(activity, "9999")
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(activity.findViewById<View>(R.id.CodUsuarioCadReconFacial_edtCodigo).isShown)
        assertTrue(!activity.findViewById<View>(R.id.CameraCadReconFacial_preview).isShown)
    }

    private fun digita(activity: CadastroReconhecimentoFacialActivity, codigo: String) {
        activity.findViewById<EditText>(R.id.CodUsuarioCadReconFacial_edtCodigo).setText(codigo)
        activity.findViewById<View>(R.id.button_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        private const val FOTOS = "/usr/share/doc/opencv-doc/examples/data/"

        /** A 640x480 camera frame: the 160x120 part of the photo at (x, y), enlarged four times. */
        fun frame(foto: String, x: Int, y: Int): Bitmap =
            Bitmap.createScaledBitmap(Bitmap.createBitmap(BitmapFactory.decodeFile(FOTOS + foto), x, y, 160, 120), 640, 480, true)

        /** A folder for the camera stand-in holding the given frames. */
        fun pastaFrames(vararg frames: Bitmap): File {
            val pasta = Files.createTempDirectory("frames").toFile()
            frames.forEachIndexed { i, f -> File(pasta, "$i.png").outputStream().use { f.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            return pasta
        }

        /** Runs the main looper in step with the camera thread until the condition holds. */
        fun espera(condicao: () -> Boolean) {
            repeat(600) {
                if (condicao()) return
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            throw AssertionError("tempo esgotado")
        }
    }
}
