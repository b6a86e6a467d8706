/*
 * Applies one frame's face recognition outcome to the fragment's screen. The showRecognition
 * extension builds a ReconhecimentoFacialFrameUpdate and runs it once. That run updates the
 * feedback text and shows or hides the register button. It then starts a countdown or processes
 * the recognized face at once, and finally draws the boxes and reports whether a face is present.
 * It reads the fragment's shared isCountdownRunning and confirmedFrame state, and it returns early
 * whenever canUseCamera() is false.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View

import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase

import com.google.android.material.button.MaterialButton

internal class ReconhecimentoFacialFrameUpdate(
    private val fragment: ReconhecimentoFacialFragment,
    private val frameResult: ImageVectorUseCase.FaceRecognitionFrameResult,
    private val keepCountdown: Boolean,
    private val personToUse: ImageVectorUseCase.FaceRecognitionResult,
    private val results: List<ImageVectorUseCase.FaceRecognitionResult>,
    private val currentFrame: Bitmap
) {

    fun run() {
        if (!fragment.canUseCamera()) return

        fragment.updateRecognitionFeedback(frameResult.feedbackMessage)

        // keepCountdown is the personRecognized flag: the register button appears only when nobody
        // was recognized.
        if (!keepCountdown) {
            fragment.rootView?.findViewById<MaterialButton>(R.id.button_cadastrar_reconhecimento)?.visibility =
                View.VISIBLE
        } else {
            fragment.rootView?.findViewById<MaterialButton>(R.id.button_cadastrar_reconhecimento)?.visibility =
                View.GONE
            // While a countdown is already running, it is not started again, so later recognized
            // frames do not queue another processRecognizedFace call.
            if (!fragment.isCountdownRunning) {
                // With a timeout of zero or less, the recognized face is processed at once. The
                // processing receives fragment.confirmedFrame rather than currentFrame.
                if (fragment.FACE_DETECTION_TIMEOUT > 0) {
                    fragment.startCountdown(personToUse.personID) {
                        fragment.processRecognizedFace(
                            personToUse.personID,
                            personToUse.personName,
                            fragment.confirmedFrame,
                            personToUse.score
                        )
                    }
                } else {
                    fragment.processRecognizedFace(
                        personToUse.personID,
                        personToUse.personName,
                        fragment.confirmedFrame,
                        personToUse.score
                    )
                }
            }
        }

        // Recognition results take priority. Only when there are none are the raw detected boxes
        // drawn, with a fallback label.
        val predictionsToDraw = if (results.isNotEmpty()) {
            fragment.buildPredictions(results, currentFrame.width, currentFrame.height)
        } else {
            // Only this exact feedback text yields "Não reconhecido". Any other message passes an
            // empty label to getDetectionLabel.
            val fallbackLabel = if (frameResult.feedbackMessage == "Não foi possível reconhecer") {
                "Não reconhecido"
            } else {
                ""
            }
            fragment.buildPredictions(
                frameResult.detectedBoxes,
                currentFrame.width,
                currentFrame.height,
                fragment.getDetectionLabel(fallbackLabel)
            )
        }

        fragment.drawBoundingBoxes(predictionsToDraw)
        // Face presence comes from detectedBoxes even when recognition results exist.
        fragment.handleFacePresence(frameResult.detectedBoxes.isNotEmpty())
    }
}

/**
 * A null personIdentified becomes a placeholder result (ID 0, empty name, empty Rect, score 0). It
 * reaches processRecognizedFace only if personRecognized is true.
 */
internal fun ReconhecimentoFacialFragment.showRecognition(
    result: ImageVectorUseCase.FaceRecognitionFrameResult,
    personRecognized: Boolean,
    personIdentified: ImageVectorUseCase.FaceRecognitionResult?,
    results: List<ImageVectorUseCase.FaceRecognitionResult>,
    currentFrame: Bitmap
) = ReconhecimentoFacialFrameUpdate(
    this, result, personRecognized,
    personIdentified ?: ImageVectorUseCase.FaceRecognitionResult(0L, "", Rect(), 0f), results, currentFrame
).run()
