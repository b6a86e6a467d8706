package br.com.renlavio.ponto.ReconhecimentoFacial.domain

/**
 * Pose of the face in the image, as estimated from the landmarks; the sides are the image's.
 */
enum class ModoImagem {
    FRONTAL,
    ESQUERDA,
    DIREITA,
    MUITO_ESQUERDA,
    MUITO_DIREITA
}
