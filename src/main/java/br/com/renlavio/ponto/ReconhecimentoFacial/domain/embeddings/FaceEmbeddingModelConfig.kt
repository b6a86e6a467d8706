/*
 * Chooses which face embedding model profile to use and the match thresholds for it. current()
 * takes the temporary override when one is set, otherwise the model from the Repn settings, and
 * maps it through fromModel to one of two fixed profiles. A null model falls back to FaceNet512
 * both there and in threshold. The override is @Volatile, so a value set on one thread is seen by
 * readers on other threads, and it stays in force until it is set back to null.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.Repn

object FaceEmbeddingModelConfig {
    @Volatile
    private var modelOverride: Repn.RepModeloReconFacial? = null

    private val facenet512 = FaceEmbeddingModelProfile(
        model = Repn.RepModeloReconFacial.FACENET512,
        assetName = "facenet_512.tflite",
        inputSize = 160,
        embeddingDim = 512,
        normalization = FacePreprocessNormalization.STANDARDIZE,
        requiresAffineAlignment = false
    )

    /**
     * Unlike FaceNet512, this profile expects 112 px input with 127.5-based scaling and needs
     * faces affine-aligned first.
     */
    private val insightFace = FaceEmbeddingModelProfile(
        model = Repn.RepModeloReconFacial.InsightFace,
        assetName = "insightface_float32.tflite",
        inputSize = 112,
        embeddingDim = 512,
        normalization = FacePreprocessNormalization.INSIGHTFACE_127_5,
        requiresAffineAlignment = true
    )

    fun current(): FaceEmbeddingModelProfile {
        val selectedModel = modelOverride
            ?: FuturaMobilePontoApplication.getRepn().getMobileModeloReconFacial()
        return fromModel(selectedModel)
    }

    /**
     * Passing null clears the override, so current() reads the model from the Repn settings again.
     */
    fun setTemporaryModelOverride(model: Repn.RepModeloReconFacial?) {
        modelOverride = model
    }

    fun fromModel(model: Repn.RepModeloReconFacial?): FaceEmbeddingModelProfile {
        return when (model) {
            Repn.RepModeloReconFacial.InsightFace -> insightFace
            Repn.RepModeloReconFacial.FACENET512,
            null -> facenet512
        }
    }

    /**
     * The model is resolved through fromModel, so null gets the FaceNet512 values. Both branches
     * give the same numbers: CRITERIOSA 0.75, NORMAL 0.725, BAIXA 0.70, so a stricter mode needs a
     * higher cosine score.
     */
    fun threshold(
        model: Repn.RepModeloReconFacial?,
        modoVerificacao: Repn.RepModoVerificacao
    ): Float {
        return when (fromModel(model).model) {
            Repn.RepModeloReconFacial.FACENET512 -> {
                when (modoVerificacao) {
                    Repn.RepModoVerificacao.CRITERIOSA -> 0.75f
                    Repn.RepModoVerificacao.NORMAL -> 0.725f
                    Repn.RepModoVerificacao.BAIXA -> 0.70f
                }
            }

            Repn.RepModeloReconFacial.InsightFace -> {
                when (modoVerificacao) {
                    Repn.RepModoVerificacao.CRITERIOSA -> 0.75f
                    Repn.RepModoVerificacao.NORMAL -> 0.725f
                    Repn.RepModoVerificacao.BAIXA -> 0.70f
                }
            }
        }
    }
}
