/*
 * Holds one stored face embedding with its person and model, and normalizes the embedding whenever
 * it is set.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.data

import br.com.renlavio.ponto.Cadastro.Repn

data class FaceImageRecord (
    var recordID: Long = 0,
    var personID: Long = 0,
    var personName: String = "",
    var score: Float = 0f,
    var embeddingModel: Repn.RepModeloReconFacial = Repn.RepModeloReconFacial.FACENET512,

    private val constructorEmbedding: FloatArray? = null
) {
    var faceEmbedding: FloatArray? = null
        set(value) { field = value?.let { FaceMathUtils.normalizeVector(it) } }

    /**
     * Routes the constructor value through the setter, so it is normalized too; null stays null.
     */
    init {
        faceEmbedding = constructorEmbedding
    }
}
