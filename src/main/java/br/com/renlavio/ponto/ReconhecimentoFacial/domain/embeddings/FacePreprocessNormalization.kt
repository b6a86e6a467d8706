/*
 * Pixel normalization modes a model profile passes to the preprocessor.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings

enum class FacePreprocessNormalization {
    STANDARDIZE,
    INSIGHTFACE_127_5
}
