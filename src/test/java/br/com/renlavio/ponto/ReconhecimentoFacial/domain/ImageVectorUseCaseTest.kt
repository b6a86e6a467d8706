/*
 * Tests the face vector use case with the real MediaPipe detector and FaceNet instance, using
 * frames cut from fixed photos on disk. Each test begins with the in-memory recognition data
 * emptied. Faces are enrolled where needed with createCadastroFaceRecord and addFaceImageRecord,
 * then looked up with getNearestPersonName, and the test checks the status, person id and feedback
 * text. Two tests work below the use case. One checks the match threshold chosen for each model
 * and verification mode against a hand-made unit vector. The other checks that the preprocessor's
 * standardization is computed over all channels.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import br.com.renlavio.ponto.Camera2.OptimizedFacePreprocessor
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.ReconhecimentoFacial.data.DataReconFacialObject
import br.com.renlavio.ponto.ReconhecimentoFacial.data.ImagesVectorDB
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase.FaceRecognitionStatus
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceEmbeddingModelConfig
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FacePreprocessNormalization
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageVectorUseCaseTest {

    private fun useCase(): ImageVectorUseCase {
        val ctx = RuntimeEnvironment.getApplication()
        return ImageVectorUseCase(MediapipeFaceDetector.getInstance(ctx), ImagesVectorDB(), FaceNet.getInstance(ctx), Repn.RepModoVerificacao.NORMAL)
    }

    /**
     * replaceAll with two empty lists clears the shared in-memory faces, so a face enrolled in one
     * test cannot match in another.
     */
    @Before
    fun limpa() = DataReconFacialObject.replaceAll(emptyList(), emptyList())

    /** Enrols the face of messi5.jpg as employee 7, as the enrolment screen does. */
    private suspend fun cadastraMessi(ivuc: ImageVectorUseCase) = ImagesVectorDB().addFaceImageRecord(
        ivuc.createCadastroFaceRecord(frame("messi5.jpg", 185, 53), 7L, "Messi", ModoImagem.FRONTAL).getOrThrow())

    @Test
    fun rostoCadastradoEhReconhecidoEOutroNao() = runBlocking {
        val ivuc = useCase()
        cadastraMessi(ivuc)

        // A crop shifted from the enrolled one must still come back VALID with a single result for
        // person 7.
        val reconhecido = ivuc.getNearestPersonName(frame("messi5.jpg", 195, 48))
        assertEquals(FaceRecognitionStatus.VALID, reconhecido.status)
        assertEquals(7L, reconhecido.results.single().personID)

        val outro = ivuc.getNearestPersonName(frame("basketball1.png", 12, 51))
        assertEquals(FaceRecognitionStatus.NOT_RECOGNIZED, outro.status)
        assertEquals("Não foi possível reconhecer", outro.feedbackMessage)
    }

    @Test
    fun cadastroRecusaFotoSemRostoOuRostoDeOutroFuncionario() = runBlocking {
        val ivuc = useCase()
        cadastraMessi(ivuc)

        // The same face offered for employee 8 is refused because it already matches employee 7.
        // The reason is read from vMensagemAviso rather than from the Result.
        assertTrue(ivuc.createCadastroFaceRecord(frame("messi5.jpg", 195, 48), 8L, "Outro", ModoImagem.FRONTAL).isFailure)
        assertEquals("Face já cadastrada em outro funcionário", ivuc.vMensagemAviso)
        // A flat grey frame has no face to detect, which gives a different warning.
        val cinza = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        assertTrue(ivuc.createCadastroFaceRecord(cinza, 8L, "Outro", ModoImagem.FRONTAL).isFailure)
        assertEquals("Posicione o rosto na câmera", ivuc.vMensagemAviso)
    }

    @Test
    fun rostoEscuroOuPequenoEhRecusado() = runBlocking {
        val escuro = frame("messi5.jpg", 195, 48).copy(Bitmap.Config.ARGB_8888, true)
        // A black layer with alpha 204 of 255, about 80% opaque, darkens the frame so it is
        // rejected as LOW_LIGHT.
        Canvas(escuro).drawColor(Color.argb(204, 0, 0, 0))
        assertEquals(FaceRecognitionStatus.LOW_LIGHT, useCase().getNearestPersonName(escuro).status)
        // Scaling a 640x480 frame down to 320x240 halves the face in each direction, and the
        // smaller face gets FACE_TOO_SMALL.
        val pequeno = Bitmap.createScaledBitmap(frame("basketball1.png", 12, 51), 320, 240, true)
        assertEquals(FaceRecognitionStatus.FACE_TOO_SMALL, useCase().getNearestPersonName(pequeno).status)
    }

    @Test
    fun fotoIlegivelFalhaSemExcecao() = runBlocking {
        // A .jpg file that holds plain text. The decode failure must come back as a failed Result,
        // not as an exception thrown out of addNewImage.
        val foto = File.createTempFile("foto", ".jpg").apply { writeText("nao e imagem") }
        assertTrue(useCase().addNewImage(7L, "Messi", Uri.fromFile(foto)).isFailure)
    }

    @Test
    fun limiarDoModoDeVerificacao() {
        val modelo = Repn.RepModeloReconFacial.InsightFace
        DataReconFacialObject.insertImage(1L, "Ana", 1L, floatArrayOf(1f, 0f), modelo)
        // Both vectors have length 1 and their dot product is 0.73, so the cosine similarity is
        // 0.73 and the Euclidean distance is sqrt(2 − 1.46), about 0.735.
        val consulta = floatArrayOf(0.73f, sqrt(1f - 0.73f * 0.73f))
        val db = ImagesVectorDB()
        fun pessoa(modo: Repn.RepModoVerificacao, m: Repn.RepModeloReconFacial = modelo) =
            db.getNearestEmbeddingPersonName(consulta, FaceEmbeddingModelConfig.threshold(m, modo), m)?.personID
        // At that similarity the BAIXA threshold for InsightFace accepts person 1, CRITERIOSA
        // rejects them, and asking for FACENET512 at BAIXA returns nobody.
        assertEquals(1L, pessoa(Repn.RepModoVerificacao.BAIXA))
        assertNull(pessoa(Repn.RepModoVerificacao.CRITERIOSA))
        assertNull(pessoa(Repn.RepModoVerificacao.BAIXA, Repn.RepModeloReconFacial.FACENET512))
    }

    @Test
    fun padronizacaoUsaMediaEDesvioDeTodosOsCanais() {
        // The left 80 columns are one colour and the right 80 another, so every channel has two
        // values in equal shares and a nonzero spread.
        val metade = IntArray(160 * 160) { if (it % 160 < 80) Color.rgb(200, 100, 50) else Color.rgb(100, 150, 200) }
        val buffer = OptimizedFacePreprocessor.getInstance(160, FacePreprocessNormalization.STANDARDIZE)
            .preprocessToBuffer(Bitmap.createBitmap(metade, 160, 160, Bitmap.Config.ARGB_8888))!!
        // rewind starts the read at the beginning whatever position the buffer was left at.
        // 160·160·3 floats are read, one for each channel of each pixel.
        val valores = FloatArray(160 * 160 * 3).also { buffer.rewind().asFloatBuffer().get(it) }
        val media = valores.average()
        assertEquals(0.0, media, 1e-3)
        // Population standard deviation, dividing by n. Together with the mean check, the values
        // must come out at mean 0 and deviation 1 within 0.001.
        assertEquals(1.0, sqrt(valores.sumOf { (it - media) * (it - media) } / valores.size), 1e-3)
    }

    companion object {
        /** Photos of package opencv-doc. */
        private const val FOTOS = "/usr/share/doc/opencv-doc/examples/data/"

        /** A 640x480 camera frame: the 160x120 part of the photo at (x, y), enlarged four times. */
        fun frame(foto: String, x: Int, y: Int): Bitmap =
            Bitmap.createScaledBitmap(Bitmap.createBitmap(BitmapFactory.decodeFile(FOTOS + foto), x, y, 160, 120), 640, 480, true)
    }
}
