/*
 * Robolectric tests of the face-recognition preload and of loading enrolled faces into the shared
 * DataReconFacialObject store. Each test saves a company, a REP with face recognition on or off,
 * and one employee with three embeddings. It then runs either the full preload or
 * inicializarReconhecimento alone. It checks the progress messages in order, the result, and what
 * the store holds afterwards.
 */
package br.com.renlavio.ponto.usecase

import android.os.Looper
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.DataReconFacialObject
import br.com.renlavio.ponto.usecase.ReconhecimentoBootstrapper.PreloadResult
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReconhecimentoBootstrapperTest {

    /**
     * DataReconFacialObject is global, so without this reset faces from an earlier test would stay
     * in it, and the size checks below (0 or 3) would fail.
     */
    @Before
    fun limpa() = DataReconFacialObject.replaceAll(emptyList(), emptyList())

    /** REP of company 3 with face recognition on or off, and employee 10 with three InsightFace faces. */
    private fun cadastros(reconFacial: Boolean) {
        CadastroPontoEmpresa().apply { id = 3; chk_empresa = true; Save() }
        Repn().apply { Novo(); senhaAdmin = "1234"; setEmpresaInteger(3); mobileBatidaReconFacial = reconFacial; Save() }
        FuturaMobilePontoApplication.getRepnRefresh()
        CadastroPontoFuncionario().apply {
            Novo(); id = 10; razaoSocial = "ANA"; empresa = 3; statusInteger = 1; utilizaPontoMobileInteger = 1; Save()
        }
        // The three embeddings carry the InsightFace model tag; the first, [3.0, 4.0], is the one
        // whose stored form is checked at the end of the last test.
        CadastroFuncionarioReconFacialDB().recadastrar(10, listOf(
            "<modelo:InsightFace>[3.0, 4.0]", "<modelo:InsightFace>[0.0, 2.0]", "<modelo:InsightFace>[1.0, 0.0]"))
    }

    /** Runs the preload as the splash does, turning the main looper for its progress messages. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun preload(progresso: MutableList<String>): PreloadResult {
        // The preload is started off the test thread, so this thread stays free to run the main
        // looper while the preload works.
        val tarefa = GlobalScope.async { ReconhecimentoBootstrapper.preload(RuntimeEnvironment.getApplication()) { progresso += it } }
        // Each pass runs whatever the preload has queued on the main looper, then waits 10 ms; the
        // loop ends once the deferred completes, whether normally or with an exception.
        while (!tarefa.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // await on an already completed Deferred returns at once, or rethrows the preload's
        // failure into the test.
        return runBlocking { tarefa.await() }
    }

    @Test
    fun preloadComReconhecimentoDesligadoRetornaLogo() {
        cadastros(reconFacial = false)
        val progresso = mutableListOf<String>()
        // With recognition off, only the first and last progress messages appear and no face is
        // loaded, yet the result still reports success.
        assertEquals(PreloadResult(true, "Reconhecimento facial desabilitado"), preload(progresso))
        assertEquals(listOf("Carregando configurações", "Abrindo ponto"), progresso)
        assertEquals(0, DataReconFacialObject.images.size)
    }

    @Test
    fun preloadComReconhecimentoLigadoCarregaRostosEPreparaDetectorEModelo() {
        cadastros(reconFacial = true)
        val progresso = mutableListOf<String>()
        // With recognition on, all five steps are reported in order and all three saved faces
        // reach the store.
        assertEquals(PreloadResult(true, "Reconhecimento facial preparado"), preload(progresso))
        assertEquals(listOf("Carregando configurações", "Carregando rostos cadastrados", "Preparando reconhecimento facial",
            "Inicializando modelo facial", "Abrindo ponto"), progresso)
        assertEquals(3, DataReconFacialObject.images.size)
    }

    @Test
    fun inicializarReconhecimentoCarregaOsRostosAtivosDoModeloConfigurado() {
        cadastros(reconFacial = true)
        // Calls the loader directly, with no preload and no progress messages.
        ControleReconhecimentoFacialUseCase().inicializarReconhecimento(true)

        // single() fails unless exactly one person was loaded.
        val pessoa = DataReconFacialObject.persons.single()
        assertEquals(10L, pessoa.personID)
        assertEquals("ANA", pessoa.nomeFuncionario)
        val imagens = DataReconFacialObject.images
        assertEquals(listOf(10L, 10L, 10L), imagens.map { it.personID })
        assertEquals(Repn.RepModeloReconFacial.InsightFace, imagens[0].embeddingModel)
        // [3.0, 4.0] has length sqrt(9 + 16) = 5, so the stored vector is scaled to unit length:
        // 3/5 = 0.6 and 4/5 = 0.8, within 1e-6.
        assertArrayEquals(floatArrayOf(0.6f, 0.8f), imagens[0].faceEmbedding, 1e-6f)
    }
}
