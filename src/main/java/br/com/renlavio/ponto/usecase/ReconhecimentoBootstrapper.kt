/*
 * Prepares face recognition in the background before the time-clock screen opens, reporting each
 * stage through a callback that runs on the main thread. preload reads the refreshed configuration
 * and builds a key from it. It returns early if that key matches the last recorded run or if face
 * recognition is off. Otherwise it loads the registered faces, then warms the detector,
 * preprocessor and embedding model. It stores the key in the shared volatile field only when all
 * three report ready.
 */
package br.com.renlavio.ponto.usecase

import android.content.Context
import android.util.Log
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Camera2.OptimizedFacePreprocessor
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceEmbeddingModelConfig
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ReconhecimentoBootstrapper {
    private const val TAG = "ReconhecimentoBootstrap"

    /**
     * Volatile makes a key written by one preload call visible to later calls running on other
     * threads.
     */
    @Volatile
    private var lastWarmKey: String? = null

    data class PreloadResult(
        val success: Boolean,
        val message: String
    )

    suspend fun preload(
        context: Context,
        onProgress: (String) -> Unit
    ): PreloadResult = withContext(Dispatchers.Default) {
        try {
            val appContext = context.applicationContext
            updateProgress(onProgress, "Carregando configurações")

            val repn = FuturaMobilePontoApplication.getRepnRefresh()
            // Comparing with true treats a null flag as disabled.
            val faceEnabled = repn.mobileBatidaReconFacial == true
            val modelProfile = FaceEmbeddingModelConfig.fromModel(repn.mobileModeloReconFacial)
            // Identifies the configuration already warmed up, so repeated calls can skip the work
            val warmKey = "${repn.id}:${repn.empresaInteger}:$faceEnabled:${modelProfile.model.name}"

            if (lastWarmKey == warmKey) {
                updateProgress(onProgress, "Reconhecimento facial preparado")
                return@withContext PreloadResult(true, "Pré-carregamento já executado")
            }

            // The key is recorded even when recognition is off, so a repeat call with the same
            // configuration takes the early return above.
            if (!faceEnabled) {
                lastWarmKey = warmKey
                updateProgress(onProgress, "Abrindo ponto")
                return@withContext PreloadResult(true, "Reconhecimento facial desabilitado")
            }

            updateProgress(onProgress, "Carregando rostos cadastrados")
            // Registered faces are loaded before any component is warmed.
            ControleReconhecimentoFacialUseCase().inicializarReconhecimento(true)

            updateProgress(onProgress, "Preparando reconhecimento facial")
            val detectorReady = MediapipeFaceDetector.getInstance(appContext, modelProfile.inputSize).warmUp()
            val preprocessorReady = OptimizedFacePreprocessor.getInstance(
                modelProfile.inputSize,
                modelProfile.normalization
            ).warmUp()

            updateProgress(onProgress, "Inicializando modelo facial")
            val faceNetReady = FaceNet.getInstance(appContext).warmUp()

            updateProgress(onProgress, "Abrindo ponto")
            // If any warm-up fails, the key stays unset, so the next call with the same
            // configuration redoes every step, including loading faces.
            val success = detectorReady && preprocessorReady && faceNetReady
            if (success) {
                lastWarmKey = warmKey
            }

            PreloadResult(
                success = success,
                message = if (success) "Reconhecimento facial preparado" else "Pré-carregamento parcial"
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.e(TAG, "Falha no pré-carregamento facial", exception)
            // The final "Abrindo ponto" stage is still reported, so the caller gets the same last
            // message on success and failure.
            updateProgress(onProgress, "Abrindo ponto")
            PreloadResult(false, exception.message ?: "Falha no pré-carregamento facial")
        }
    }

    private suspend fun updateProgress(onProgress: (String) -> Unit, message: String) {
        Log.d(TAG, message)
        // preload runs on Dispatchers.Default, so the callback is switched to the main thread.
        // Main.immediate runs it without queuing when the caller is already on the main thread.
        withContext(Dispatchers.Main.immediate) {
            onProgress(message)
        }
    }
}
