/*
 * Runs face recognition on one camera frame as an extension of the fragment, and keeps its
 * recognition state in fields on the fragment across frames. Detection and embedding run on
 * Dispatchers.Default, and the outcome is shown on Dispatchers.Main. The first face found steers
 * focus. The first face with a person ID feeds a small state machine built from the candidate ID,
 * the consecutive-match count, the countdown-mismatch count and the missing-frame count.
 * isProcessing is cleared in finally on every path, including when canUseCamera() is false or an
 * exception is thrown.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.graphics.Bitmap
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ReconhecimentoFacialFragment.processFrame(currentFrame: Bitmap) {
    try {
        if (canUseCamera()) {
            // The bitmap is passed as-is to the background computation, and the same bitmap is
            // later cropped and displayed.
            val frame = withContext(Dispatchers.Default) { frameResult(frame = currentFrame) }

            val firstResult = frame.results.firstOrNull()
            if (firstResult != null) focusOnFace(firstResult.boundingBox, currentFrame.width, currentFrame.height)

            // A personID of 0 is treated as a face with no identified person, so only faces with a
            // nonzero ID count as recognitions.
            val recognitionResult = frame.results.firstOrNull { it.personID != 0L }
            if (recognitionResult != null) {
                // While a countdown runs, each recognition is checked against the person being
                // counted down, not against the current candidate.
                if (isCountdownRunning && lastRecognizedPerson != null) {
                    if (lastRecognizedPerson?.personID == recognitionResult.personID) {
                        countdownMismatchCount = 0
                        lastRecognizedAt = System.currentTimeMillis()
                    } else {
                        countdownMismatchCount++
                        lastRecognizedAt = 0L
                        // Two mismatches during the countdown cancel the recognition
                        if (countdownMismatchCount >= 2) {
                            resetRecognitionState(frame.feedbackMessage.ifBlank { "Não foi possível reconhecer" })
                        }
                    }
                }

                // For example, frames A, A, A give counts 1, 2, 3 and confirm A on the third. A, B
                // resets the count to 1 for B.
                if (candidatePersonId == recognitionResult.personID) {
                    consecutiveRecognitions += 1
                } else {
                    candidatePersonId = recognitionResult.personID
                    consecutiveRecognitions = 1
                    if (lastRecognizedPerson == null || lastRecognizedPerson?.personID != recognitionResult.personID) {
                        // Outside a countdown, a new candidate clears the shown person. During a
                        // countdown it is kept so that mismatches can be counted.
                        if (!isCountdownRunning) lastRecognizedPerson = null
                    }
                }

                // A person is confirmed after three consecutive matching frames
                if (FACE_DETECTION_TIMEOUT == 0L || consecutiveRecognitions >= 3) {
                    // A FACE_DETECTION_TIMEOUT of 0 confirms on the first matching frame, skipping
                    // the three-frame rule.
                    lastRecognizedPerson = recognitionResult
                    lastRecognizedAt = System.currentTimeMillis()
                    countdownMismatchCount = 0
                    // confirmedFrame is passed back in as the holder, so the crop can reuse the
                    // previous bitmap.
                    confirmedFrame = preprocessor.cropToExistingBitmap(
                        inFrame = currentFrame,
                        boundingBox = recognitionResult.boundingBox,
                        currentCroppedHolder = confirmedFrame
                    )
                    missingFramesCount = 0
                }
            } else {
                // No identified face in this frame.
                candidatePersonId = null
                if (lastRecognizedPerson != null) {
                    missingFramesCount += 1
                    if (isCountdownRunning) {
                        countdownMismatchCount += 1
                        lastRecognizedAt = 0L
                    }
                    // A reset happens on the third consecutive missing frame, because the count
                    // must be greater than 2, or on a second mismatch during the countdown.
                    if (missingFramesCount > 2 || countdownMismatchCount >= 2) {
                        resetRecognitionState(frame.feedbackMessage)
                    }
                } else {
                    consecutiveRecognitions = 0
                }
            }

            // Read into a local on this thread so the main-thread block shows this frame's state.
            val displayedRecognition = lastRecognizedPerson
            withContext(Dispatchers.Main) {
                showRecognition(
                    result = frame,
                    personRecognized = displayedRecognition != null,
                    personIdentified = displayedRecognition,
                    results = frame.results,
                    currentFrame = currentFrame
                )
            }
        }
    } catch (e: Exception) {
        Log.e("ReconhecimentoFacial", "1 - Erro no reconhecimento", e)
        withContext(Dispatchers.Main) { showRecognitionError(e) }
    } finally {
        isProcessing = false
    }
}
