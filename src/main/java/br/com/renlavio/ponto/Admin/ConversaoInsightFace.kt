/*
 * Runs the conversion on an IO coroutine: getFuncionarios lists the employees, baixarFoto
 * downloads each photo, and converter computes the embedding through ImageVectorUseCase and saves
 * a tagged row. The embedding model is overridden to InsightFace for the whole run and reset in
 * the outer finally. Progress, the final Resumo and any error outside the loop reach the Callback
 * on the UI thread through avisar. An error for one employee is only logged and counted as a
 * failure.
 */
package br.com.renlavio.ponto.Admin

import android.app.Activity
import android.net.Uri
import android.util.Log

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroFuncionarioReconFacial
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.data.ImagesVectorDB
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceEmbeddingModelConfig
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector

import futura.android.application.br.MobileApp
import futura.android.basedados.br.BaseDados
import futura.android.util.br.FuncoesUteis

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Re-creates with the InsightFace model the face templates of the enrolled employees that have none
 * of that model yet, from each employee's photo on the photo host. The new rows are added beside the
 * other model's rows, which stay active. The photo host is the setting ponto.imagens.url (system
 * property), by default the one the punch confirmation screen loads the photo from.
 */
class ConversaoInsightFace(private val activity: Activity) {

    /**
     * All three methods are invoked on the UI thread. onProgress gets a zero-based index, so three
     * employees give 0, 1 and 2 before onFinished.
     */
    interface Callback {
        fun onProgress(current: Int, total: Int, message: String)
        fun onFinished(resumo: Resumo)
        fun onError(message: String)
    }

    class Resumo(private val convertidos: Int, private val semFoto: Int, private val falhas: Int) {
        fun mensagemFinal(): String =
            FuncoesUteis.getString(R.string.conversao_insightface_resumo).format(convertidos, semFoto, falhas)
    }

    private var mCallback: Callback? = null

    fun setCallback(callback: Callback) {
        mCallback = callback
    }

    fun execute() {
        CoroutineScope(Dispatchers.IO).launch {
            // Set before the detector, model and use case are obtained. The finally below undoes
            // it even when getFuncionarios or the use case setup throws.
            FaceEmbeddingModelConfig.setTemporaryModelOverride(Repn.RepModeloReconFacial.InsightFace)
            try {
                val funcionarios = getFuncionarios()
                val imageVectorUseCase = ImageVectorUseCase(
                    MediapipeFaceDetector.getInstance(activity),
                    ImagesVectorDB(),
                    FaceNet.getInstance(activity),
                    FuturaMobilePontoApplication.getRepn().mobileModoVerificacao,
                    Repn.RepModeloReconFacial.InsightFace
                )
                var convertidos = 0
                var semFoto = 0
                funcionarios.forEachIndexed { i, (id, nome) ->
                    avisar { onProgress(i, funcionarios.size, nome) }
                    var foto: File? = null
                    // Each employee has its own try, so one exception is logged and the loop goes
                    // on. That employee raises neither counter and so ends up among the failures.
                    try {
                        foto = baixarFoto(id)
                        if (foto == null) semFoto++ else if (converter(imageVectorUseCase, id, nome, foto)) convertidos++
                    } catch (e: Exception) {
                        Log.e("ConversaoInsightFace", "Funcionario $id", e)
                    } finally {
                        // The temporary photo is removed on every path, including when converter
                        // throws.
                        foto?.delete()
                    }
                }
                // Failures are what is left over: 10 employees with 6 converted and 2 without a
                // photo give 2, whether converter returned false or threw.
                val resumo = Resumo(convertidos, semFoto, funcionarios.size - convertidos - semFoto)
                avisar { onFinished(resumo) }
            } catch (e: Exception) {
                avisar { onError(FuncoesUteis.getExceptionMessage(e)) }
            } finally {
                FaceEmbeddingModelConfig.setTemporaryModelOverride(null)
            }
        }
    }

    /**
     * Reads mCallback when the posted block runs, so with no callback set the notice is dropped.
     */
    private fun avisar(aviso: Callback.() -> Unit) = activity.runOnUiThread { mCallback?.aviso() }

    /** The REP company's active employees with an active face row and no InsightFace one. */
    private fun getFuncionarios(): List<Pair<Int, String>> {
        // The last subquery matches the tag that converter writes at the start of dados_rosto. An
        // employee converted in an earlier run is therefore not picked again, and a rerun handles
        // only the rest.
        val sql = "select c._id, c.razao_social from cadastro_funcionario_ponto c" +
                " where c.fk_empresa = ? and c.STATUS = 1 and c.utiliza_ponto_mobile in (1,2)" +
                " and exists (select 1 from cadastro_func_recon_facial f where f.fk_cadastro = c._id and f.dados_rosto not like ?)" +
                " and not exists (select 1 from cadastro_func_recon_facial f where f.fk_cadastro = c._id and f.dados_rosto like ?)" +
                " order by c._id"
        val args = arrayOf(FuturaMobilePontoApplication.getRepn().empresaInteger.toString(), "%<inativo>%",
            "<modelo:" + Repn.RepModeloReconFacial.InsightFace.prefix + ">%")
        val lista = mutableListOf<Pair<Int, String>>()
        // With a null cursor the list stays empty and the run finishes as 0, 0, 0. The do-while
        // reads the row the cursor points at before its first moveToNext.
        BaseDados.getInstance().select(sql, args)?.use { cursor ->
            do lista.add(cursor.getInt(0) to cursor.getString(1)) while (cursor.moveToNext())
        }
        return lista
    }

    /** The employee's photo in a temporary file, or null when the host has none. */
    private fun baixarFoto(id: Int): File? {
        // The photo address is base + config.Usuario + "/imagens/" + id + ".jpg", so the base must
        // end with a slash; id 42 gives .../imagens/42.jpg.
        val base = System.getProperty(IMAGENS_URL, "http://imagensmobile.example/ponto/")
        val config = MobileApp.getInstance().config
        val conexao = URL(base + config.Usuario + "/imagens/" + id + ".jpg").openConnection() as HttpURLConnection
        try {
            // Any status other than 200 counts as no photo. An exception from the connection
            // propagates to execute's per-employee catch and counts as a failure.
            if (conexao.responseCode != HttpURLConnection.HTTP_OK) return null
            val foto = File.createTempFile("foto", ".jpg", activity.cacheDir)
            conexao.inputStream.use { entrada -> foto.outputStream().use { entrada.copyTo(it) } }
            return foto
        } finally {
            conexao.disconnect()
        }
    }

    private suspend fun converter(imageVectorUseCase: ImageVectorUseCase, id: Int, nome: String, foto: File): Boolean {
        if (imageVectorUseCase.addNewImage(id.toLong(), nome, Uri.fromFile(foto)).isFailure) return false
        val modelo = Repn.RepModeloReconFacial.InsightFace
        // last throws NoSuchElementException when the employee has no InsightFace entry, and
        // execute counts that as a failure too.
        val registro = imageVectorUseCase.getImages(id.toLong()).last { it.embeddingModel == modelo }
        val rosto = CadastroFuncionarioReconFacial()
        rosto.cadastroInteger = id
        // Stored as the model tag followed by the list's text, e.g. "<modelo:P>[0.1, -0.2, ...]"
        // for prefix P. A null embedding gives the text "null" after the tag.
        rosto.dadosRosto = "<modelo:${modelo.prefix}>${registro.faceEmbedding?.toList()}"
        CadastroFuncionarioReconFacialDB().save(rosto)
        return true
    }

    companion object {
        const val IMAGENS_URL = "ponto.imagens.url"
    }
}
