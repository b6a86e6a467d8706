/*
 * Rebuilds the in-memory face recognition cache in DataReconFacialObject from stored employee face
 * rows, with a time gate so the reload runs at most once every nine minutes unless forced or
 * flagged by a new face. Each row yields one person entry, deduplicated by employee id, and one
 * face image carrying a float embedding. The stored embedding text may begin with a
 * "<modelo:NAME>" tag ahead of a JSON float list, and parseEmbedding splits that tag off. The
 * timestamp of the last load is per instance, and any failure while parsing leaves the previous
 * cache in place.
 */
package br.com.renlavio.ponto.usecase

import android.util.Log
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.ReconhecimentoFacial.data.DataReconFacialObject
import br.com.renlavio.ponto.ReconhecimentoFacial.data.FaceImageRecord
import br.com.renlavio.ponto.ReconhecimentoFacial.data.PersonRecord
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ControleReconhecimentoFacialUseCase{

    /**
     * 9 * 60 * 1000 = 540000 milliseconds.
     */
    private val INTERVALO_9_MINUTOS = 9 * 60 * 1000 // 9 minutos

    private var ultimaExecucao = 0L  // inicia zerado para carregar no primeiro uso

    private var fCadReconFacialDB = CadastroFuncionarioReconFacialDB()

    private data class ParsedEmbedding(
        val model: Repn.RepModeloReconFacial,
        val jsonEmbedding: String
    )

    /**
     * Text without the tag, or with no ">" (indexOf gives -1) or an empty name, falls back to
     * FACENET512 with the whole trimmed text as JSON; "<modelo:ABC>[0.1,0.2]" gives name "ABC" and
     * JSON "[0.1,0.2]", and a name fromPrefix rejects throws, which the caller's catch absorbs.
     */
    private fun parseEmbedding(rawValue: String): ParsedEmbedding {
        val trimmed = rawValue.trim()
        val lower = trimmed.lowercase()
        if (!lower.startsWith("<modelo:")) {
            return ParsedEmbedding(Repn.RepModeloReconFacial.FACENET512, trimmed)
        }

        val closeIndex = trimmed.indexOf(">")
        if (closeIndex <= "<modelo:".length) {
            return ParsedEmbedding(Repn.RepModeloReconFacial.FACENET512, trimmed)
        }

        val modelPrefix = trimmed.substring("<modelo:".length, closeIndex)
        val model = Repn.RepModeloReconFacial.fromPrefix(modelPrefix)!!
        val jsonPayload = trimmed.substring(closeIndex + 1)
        return ParsedEmbedding(model, jsonPayload)
    }

    fun inicializarReconhecimento(init:Boolean=false){
        Log.d("ControleReconhecimentoFacialUseCase", "1 - inicializarReconhecimento")
        val agora = System.currentTimeMillis()
        if (CameraResourceShared.isFaceDetector || init) {
            // A forced call or a newly registered face zeroes the timer so the reload happens now.
            if (init || CameraResourceShared.isNewFace) {
                ultimaExecucao = 0
                CameraResourceShared.isNewFace = false
            }
            // With the last load at T, a call at T+8 minutes is skipped and one at T+9 minutes
            // reloads; the timestamp is set before loading, so a failed load also waits nine
            // minutes.
            if ((agora - ultimaExecucao >= INTERVALO_9_MINUTOS) || (ultimaExecucao == 0L)) {
                ultimaExecucao = agora
                Log.d("ControleReconhecimentoFacialUseCase", "2 - Buscando Lista")
                var fCadReconFacialList = fCadReconFacialDB.getAll()
                // Insertion-ordered map so several rows for one employee give one person, keeping
                // the first name seen, with many images.
                val personMap = linkedMapOf<Long, PersonRecord>()
                val imageList = mutableListOf<FaceImageRecord>()
                val gson = Gson()
                val embeddingListType = object : TypeToken<List<Float>>() {}.type

                try {
                    for(item in fCadReconFacialList!!){
                        val idFuncionario: Long = item["id"]?.toLong() ?: 0
                        val nome = item["razao_social"] ?: ""
                        if (!personMap.containsKey(idFuncionario)) {
                            personMap[idFuncionario] = PersonRecord(
                                idFuncionario = idFuncionario,
                                nomeFuncionario = nome,
                                data = System.currentTimeMillis()
                            )
                        }

                        val rawEmbedding = item["dadosRosto"] ?: ""
                        val parsedEmbedding = parseEmbedding(rawEmbedding)
                        val modelRaw = item["modeloReconFacial"]
                        // A recognized model column wins over the tag in the embedding text; an
                        // unrecognized one falls back to the parsed model.
                        val model = if (modelRaw == null) {
                            parsedEmbedding.model
                        } else {
                            Repn.RepModeloReconFacial.fromPrefix(modelRaw) ?: parsedEmbedding.model
                        }

                        // Malformed JSON throws here and is caught below, so one bad row aborts
                        // the whole reload.
                        val embedding: List<Float> = gson.fromJson(parsedEmbedding.jsonEmbedding, embeddingListType)
                        val embeddingArray = embedding.toFloatArray()

                        imageList.add(
                            FaceImageRecord(
                                recordID = item["IdRosto"]?.toLong() ?: 0,
                                personID = idFuncionario,
                                personName = nome,
                                embeddingModel = model,
                                constructorEmbedding = embeddingArray
                            )
                        )
                    }
                    // The cache is swapped only after every row parsed, so a partial list never
                    // replaces the previous one.
                    DataReconFacialObject.replaceAll(
                        newPersons = personMap.values.toList(),
                        newImages = imageList
                    )
                    Log.d(
                        "ControleReconhecimentoFacialUseCase",
                        "Cache facial atualizado: pessoas=${personMap.size}, imagens=${imageList.size}"
                    )
                } catch (ex: Exception) {
                    Log.e(
                        "ControleReconhecimentoFacialUseCase",
                        "Falha ao recarregar cache facial. Cache anterior mantido.",
                        ex
                    )
                }
            }
        }
    }
}
