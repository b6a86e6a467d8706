/*
 * Describes one embedding model: its asset file, input size, vector length, pixel normalization
 * and whether faces need affine alignment.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings

import br.com.renlavio.ponto.Cadastro.Repn

data class FaceEmbeddingModelProfile(
    val model: Repn.RepModeloReconFacial,
    val assetName: String,
    val inputSize: Int,
    val embeddingDim: Int,
    val normalization: FacePreprocessNormalization,
    val requiresAffineAlignment: Boolean
)
