/*
 * Runs nearest-person recognition on one frame through the view model's ImageVectorUseCase and
 * returns its frame result. Partial results from the callback are drawn as labelled boxes, and
 * face presence is reported, on the main thread through the fragment's lifecycleScope.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.graphics.Bitmap

import androidx.lifecycle.lifecycleScope

import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ReconhecimentoFacialNearestPerson(
    private val fragment: ReconhecimentoFacialFragment,
    private val currentFrame: Bitmap
) {

    suspend fun run(): ImageVectorUseCase.FaceRecognitionFrameResult {
        // Detected face boxes are drawn on the main thread before recognition finishes
        return fragment.viewModel.imageVectorUseCase.getNearestPersonName(currentFrame) { partialResults ->
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                // The check runs inside the launched coroutine because the coroutine executes
                // after the callback, when camera use may no longer be allowed.
                if (!fragment.canUseCamera()) return@launch
                fragment.drawBoundingBoxes(
                    fragment.buildPredictions(
                        partialResults,
                        currentFrame.width,
                        currentFrame.height,
                        fragment.getDetectionLabel()
                    )
                )
                fragment.handleFacePresence(partialResults.isNotEmpty())
            }
        }
    }
}

/**
 * The suspend call returns the final result, but drawing coroutines launched from partial results
 * may still be waiting to run.
 */
internal suspend fun ReconhecimentoFacialFragment.frameResult(frame: Bitmap) =
    ReconhecimentoFacialNearestPerson(this, frame).run()
