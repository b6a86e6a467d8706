/*
 * Error codes: no face, multiple faces, face detector failure.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

enum class ErrorCode {
    NO_FACE,
    MULTIPLE_FACES,
    FACE_DETECTOR_FAILURE
}
