/*
 * Watches the front camera at a low, adaptive rate until MediaPipe finds a face, then releases the
 * camera and reports it. startMonitor sets monitorActive, schedules the watchdog on the
 * main-looper handler and calls startCamera, which takes a session from CameraResourceShared and
 * binds a small RGBA ImageAnalysis use case. Each analyzed frame becomes a bitmap that detectFaces
 * checks on a background coroutine. A hit stops the monitor and the camera before onFaceDetected
 * fires. Every 10 s the watchdog checks ownership, a start timeout and frameCount progress, and
 * escalates through recoverCamera; flags such as isProcessing and frameCount are shared by the
 * camera executor, coroutines and the main thread.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import br.com.renlavio.ponto.Camera2.OptimizedFacePreprocessor
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onFaceDetected is only ever called with true here. onCameraTravada receives false at the third
 * consecutive recovery and true after that; the log messages call these a manager recreation and
 * an app restart.
 */
class FaceDetectionManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val onFaceDetected: (Boolean) -> Unit,
    private val onCameraTravada: (Boolean) -> Unit
) {
    /**
     * Identity used for every CameraResourceShared call, so ownership checks, frame marks and
     * releases all refer to this sentinel.
     */
    private val owner = CameraResourceShared.CameraOwner.FACE_SENTINEL
    /**
     * These local references are only bookkeeping and are all cleared together by
     * clearLocalCameraRefs.
     */
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraSelector: CameraSelector? = null

    /**
     * Gate that admits one frame at a time: set when a frame is taken and cleared only after its
     * detection coroutine ends or fails.
     */
    private var isProcessing = false
    /**
     * Set only after bindToLifecycle succeeds, so frames that arrive while binding is still
     * pending are ignored.
     */
    private var isCameraActive = false
    /**
     * Must be true before startCamera runs, because startCamera and its provider listener both
     * return early without it.
     */
    private var monitorActive = false
    private var lastAnalysisTimestamp = 0L
    /**
     * Reuse buffer given back to the preprocessor on every call and recycled only in destroy.
     */
    private var frameBitmap: Bitmap? = null

    // Detector de rostos MediaPipe
    private val mediapipeFaceDetector = MediapipeFaceDetector.getInstance(context.applicationContext)
    private val preprocessor = OptimizedFacePreprocessor.getInstance()

    private var activeSessionId: Long? = null
    /**
     * Zero means no start is pending; the watchdog's start timeout only applies while this is
     * above zero.
     */
    private var startRequestedAt = 0L

    /**
     * Hosts the watchdog and the one-second busy retries, so the null-token removal in stopMonitor
     * cancels both.
     */
    private val restartHandler = Handler(Looper.getMainLooper())
    private val cameraExecutor = CameraResourceShared.cameraExecutor

    // Variaveis de travamento / recuperacao
    private var lastFrameCount = -1L
    /**
     * Counts analyzed frames, not delivered ones. The watchdog copies it into lastFrameCount, and
     * an unchanged value between two runs counts as a stall; both start at -1 after each start or
     * recovery.
     */
    private var frameCount = -1L
    private var travamentoCount = 0L
    /**
     * Number of consecutive recoveries. A healthy watchdog pass resets it to zero, and
     * recoverCamera escalates based on it.
     */
    private var restartLevel = 0
    private var frameIntervalMs = 1500L // Intervalo adaptativo entre analises (1.5s inicial)
    private var lastFaceAt: Long = System.currentTimeMillis()

    private val startTimeoutMs = 15_000L
    private val watchdogIntervalMs = 10_000L
    /**
     * With a limit of 2, levels 1 and 2 restart the camera, level 3 asks for recreation and level
     * 4 and above request an app restart.
     */
    private val maxCameraRecoveries = 2

    /**
     * Walks the ContextWrapper chain recursively and returns null when no Activity is found, for
     * example with an application context.
     */
    fun findActivity(context: Context): Activity? =
        when (context) {
            is Activity -> context
            is ContextWrapper -> findActivity(context.baseContext)
            else -> null
        }

    fun startMonitor() {
        stopMonitor()
        if (!canUseCamera()) return
        monitorActive = true
        restartHandler.postDelayed(restartRunnable, watchdogIntervalMs)
        startCamera()
    }

    fun stopMonitor() {
        monitorActive = false
        restartHandler.removeCallbacksAndMessages(null)
    }

    /**
     * When there is no Activity, only the lifecycle state decides; the camera needs the owner to
     * be at least STARTED.
     */
    private fun canUseCamera(): Boolean {
        val activity = findActivity(context)
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) return false
        return lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    fun startCamera() {
        // Because && binds tighter than ||, this returns early only when the camera is already
        // active and still owned; an active flag without ownership still restarts it.
        if (!monitorActive || !canUseCamera() || isCameraActive && CameraResourceShared.isOwner(owner)) return

        val sessionId = CameraResourceShared.tryAcquire(owner)
        if (sessionId == null) {
            Log.d(TAG, "Camera ocupada por ${CameraResourceShared.getCurrentOwnerName()}, reagendando sentinela")
            // There is no retry limit: it keeps trying every second until stopMonitor clears the
            // handler or the entry checks above fail.
            restartHandler.postDelayed({ startCamera() }, 1000L)
            return
        }
        activeSessionId = sessionId
        startRequestedAt = System.currentTimeMillis()
        isProcessing = false
        isCameraActive = false
        frameCount = -1L
        lastFrameCount = -1L

        val lensFacing = CameraSelector.LENS_FACING_FRONT
        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()


        val providerFuture = ProcessCameraProvider.getInstance(context.applicationContext)
        cameraProviderFuture = providerFuture

        providerFuture.addListener({
            try {
                // The provider arrives asynchronously, so the monitor state, the lifecycle and
                // this exact session are checked again. If the session was lost meanwhile, the
                // camera is released instead of bound.
                if (monitorActive && canUseCamera() && CameraResourceShared.isSession(owner, sessionId)) {
                    val provider = providerFuture.get()
                    cameraProvider = provider

                    val rotation = resolveRotation()

                    val displayMetrics = context.resources.displayMetrics
                    // Matches the frame orientation to the screen. A 1080x2400 portrait display
                    // asks for 240x320, with the closest lower size preferred, to keep analysis
                    // cheap.
                    val targetSize = if (displayMetrics.widthPixels > displayMetrics.heightPixels)
                        Size(320, 240) else Size(240, 320)
                    val resolutionSelector = ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                targetSize,
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                            )
                        )
                        .setAllowedResolutionMode(
                            ResolutionSelector.PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION
                        )
                        .build()

                    val analyzerUseCase = ImageAnalysis.Builder()
                        .setResolutionSelector(resolutionSelector)
                        .setTargetRotation(rotation)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .setImageQueueDepth(1) // Apenas 1 frame na fila
                        .build()

                    analyzerUseCase.setAnalyzer(cameraExecutor, analyzer)

                    // Clears whatever is bound on the process-wide provider, so binding the
                    // analyzer cannot conflict with earlier use cases.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector!!,
                        analyzerUseCase
                    )
                    CameraResourceShared.monitorarCamera(provider, cameraSelector!!)
                    CameraResourceShared.isFaceDetector = true

                    isCameraActive = true
                    // Restarted after binding so the 15 s no-frame timeout counts from the moment
                    // binding finished.
                    startRequestedAt = System.currentTimeMillis()
                    Log.d(TAG, "Camera iniciada owner=$owner session=$sessionId restartLevel=$restartLevel")
                } else {
                    CameraResourceShared.release(owner)
                }
            } catch (e: Exception) {
                isCameraActive = false
                CameraResourceShared.isFaceDetector = false
                CameraResourceShared.release(owner)
                Log.e(TAG, "Erro ao configurar camera: ${e.message}", e)
                recoverCamera("erro startCamera: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private val analyzer = ImageAnalysis.Analyzer { image ->
        try {
            // Marked before any early return, so the watchdog sees that the camera is delivering
            // even when frames are skipped.
            CameraResourceShared.markFrame(owner)

            // 🛑 Verifica se a análise está ativa
            if (!isCameraActive || !CameraResourceShared.isOwner(owner) || isProcessing) {
                return@Analyzer
            }

            // ⏱ Intervalo inteligente (1-2s por padrão)
            val currentTime = System.currentTimeMillis()
            // Throttles analysis. With a 1000 ms interval and the last analysis at 10_000, a frame
            // at 10_600 is skipped and one at 11_050 is analyzed.
            if (currentTime - lastAnalysisTimestamp < frameIntervalMs) {
                return@Analyzer
            }

            // Set before processImage so no other frame overwrites frameBitmap while this bitmap
            // is still being read by detection.
            isProcessing = true
            frameCount++
            lastAnalysisTimestamp = currentTime

            // Converte o frame em bitmap antes de fechar a imagem
            val scaledBitmap = processImage(image) ?: run {
                isProcessing = false
                return@Analyzer
            }

            // Detecção fora da thread do analyzer, no lifecycleScope do owner
            lifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                try {
                    detectFaces(scaledBitmap)
                } finally {
                    // O finally garante que isProcessing será sempre resetado, mesmo se detectFaces lançar
                    isProcessing = false
                }
            }

        } catch (e: Exception) {
            isProcessing = false
            Log.e(TAG, "Erro no analyzer: ${e.message}", e)
        } finally {
            // Closing every ImageProxy is required by CameraX; with a queue depth of 1, an
            // unclosed image would stop frame delivery.
            image.close()
        }
    }

    /**
     * Watchdog that runs on the main looper every watchdogIntervalMs while the monitor is active.
     */
    private val restartRunnable = object : Runnable {
        override fun run() {
            var shouldReschedule = true
            try {
                if (!monitorActive || !canUseCamera()) {
                    shouldReschedule = false
                    return
                }

                if (!CameraResourceShared.isOwner(owner)) {
                    // When no one owns the camera, it is reopened. While another owner holds it,
                    // the watchdog only waits and reschedules.
                    if (CameraResourceShared.getCurrentOwnerName() == "NONE") {
                        Log.d(TAG, "Sentinela sem owner ativo. Tentando reabrir camera.")
                        isCameraActive = false
                        startCamera()
                    } else {
                        Log.d(TAG, "Sentinela aguardando camera. ownerAtual=${CameraResourceShared.getCurrentOwnerName()}")
                    }
                    return
                }

                val now = System.currentTimeMillis()
                val lastFrameAt = CameraResourceShared.getLastFrameAt(owner)
                // Example: with startRequestedAt at 1_000 and now at 17_000, the gap is 16_000,
                // which is over 15_000, so a session with no marked frame counts as stuck.
                val timedOutWithoutFrames = isCameraActive &&
                    lastFrameAt == 0L &&
                    startRequestedAt > 0L &&
                    now - startRequestedAt > startTimeoutMs

                Log.d(
                    TAG,
                    "watchdog owner=$owner session=$activeSessionId frames=$frameCount/$lastFrameCount " +
                        "lastFrameAt=$lastFrameAt restartLevel=$restartLevel"
                )

                // Until the session's first frame only the start timeout above decides.
                if (isCameraActive && lastFrameAt == 0L && !timedOutWithoutFrames) return

                // Verifica se a camera travou
                if (timedOutWithoutFrames || frameCount == lastFrameCount) {
                    recoverCamera(if (timedOutWithoutFrames) "timeout sem frames apos start" else "frameCount sem avanco")
                } else {
                    // Progress was seen, so the failure counters reset and escalation counts only
                    // consecutive stalls.
                    lastFrameCount = frameCount
                    travamentoCount = 0
                    restartLevel = 0
                    adjustFrameInterval(now)
                }
            } finally {
                // Removes any duplicate pending copy before posting again, so only one watchdog is
                // ever queued. The return statements above still reach this block.
                restartHandler.removeCallbacks(this)
                if (shouldReschedule && monitorActive && canUseCamera()) {
                    restartHandler.postDelayed(this, watchdogIntervalMs)
                }
            }
        }
    }

    /**
     * Detection failures are logged and swallowed. The caller's finally still clears isProcessing,
     * so the next frame is analyzed normally.
     */
    internal suspend fun detectFaces(scaledBitmap: Bitmap) {
        try {
            val faceDetected = withContext(Dispatchers.Default) {
                mediapipeFaceDetector.hasFace(scaledBitmap)
            }

            if (faceDetected) {
                lastFaceAt = System.currentTimeMillis()
                // Volta para main thread para atualizar UI via callback
                withContext(Dispatchers.Main) {
                    manageFaceDetectionState()
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erro ao detectar rosto na sentinela: ${e.message}", e)
            // Não propaga a exceção
        }
        // O bitmap vem de preprocessor.rotateAndResizeImageProxy (reutilizado via frameBitmap) e não é reciclado aqui.
    }

    /**
     * Runs on the main thread, the same thread as the watchdog and the provider listeners, so
     * stopMonitor cannot interleave with a watchdog run.
     */
    private fun manageFaceDetectionState() {
        // Para o monitor e a câmera antes do callback; só notifica a UI após stopCamera() concluir.
        stopMonitor()
        stopCamera { onFaceDetected(true) }
    }

    private fun recoverCamera(reason: String) {
        travamentoCount++
        restartLevel++
        Log.w(
            TAG,
            "Recuperacao camera nivel=$restartLevel travamentos=$travamentoCount reason=$reason owner=$owner session=$activeSessionId frames=$frameCount/$lastFrameCount"
        )
        lastFrameCount = -1L
        frameCount = -1L
        // With zero here, the next adjustFrameInterval sees more than 20 minutes since the last
        // face and slows analysis to 2000 ms.
        lastFaceAt = 0L

        when {
            restartLevel <= maxCameraRecoveries -> {
                stopCamera {
                    // The restart happens only after unbinding finishes, and only if the monitor
                    // was not stopped in the meantime.
                    if (monitorActive && canUseCamera()) {
                        startCamera()
                    }
                }
            }

            restartLevel == maxCameraRecoveries + 1 -> {
                stopCamera {
                    Log.w(TAG, "Solicitando recriacao do FaceDetectionManager")
                    onCameraTravada(false)
                }
            }

            else -> {
                // Usa lifecycleScope para que a coroutine seja cancelada junto com o lifecycle do owner
                lifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                    Log.e(TAG, "Falhas consecutivas excedidas. Reiniciando app.")
                    cameraTravada(true)
                }
            }
        }
    }

    /**
     * stopCamera is called without a callback, so onCameraTravada can run before the asynchronous
     * unbind finishes.
     */
    private suspend fun cameraTravada(reiniciarApp: Boolean) {
        try {
            stopCamera()
            // Volta para main thread para invocar o callback de UI
            withContext(Dispatchers.Main) {
                onCameraTravada(reiniciarApp)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao acionar callback de camera travada: ${e.message}", e)
        }
    }

    fun stopCamera(onStopped: (() -> Unit)? = null) {

        // These are cleared synchronously so the analyzer drops frames at once, before the
        // asynchronous unbind below.
        isProcessing = false
        isCameraActive = false
        startRequestedAt = 0L

        CameraResourceShared.isFaceDetector = false

        // Without ownership there is nothing to unbind, so the callback runs immediately on the
        // calling thread.
        if (!CameraResourceShared.isOwner(owner)) {
            clearLocalCameraRefs()
            onStopped?.invoke()
            return
        }

        val appContext = context.applicationContext

        clearLocalCameraRefs()
        val providerFuture = ProcessCameraProvider.getInstance(appContext)

        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                // Ownership is checked again because another owner may have taken the camera
                // before this listener ran; its use cases must not be unbound.
                if (CameraResourceShared.isOwner(owner)) {
                    provider.unbindAll()
                    CameraResourceShared.pararMonitoramento()
                    CameraResourceShared.updateCameraStatus(CameraState.Type.CLOSED)
                    CameraResourceShared.release(owner)
                }
                Log.d(TAG, "Camera desvinculada owner=$owner session=$activeSessionId")
            } catch (e: Exception) {
                CameraResourceShared.release(owner)
                Log.e(TAG, "Erro ao desvincular camera", e)
            } finally {
                // Always invoked, even after a failure, so the restart and recreation chains in
                // recoverCamera continue.
                onStopped?.invoke()
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    fun destroy() {
        stopMonitor()
        stopCamera()
        // Recycled only after the camera is stopped, because the analyzer reuses this bitmap.
        frameBitmap?.recycle()
        frameBitmap = null
    }

    private fun clearLocalCameraRefs() {
        cameraProviderFuture = null
        cameraProvider = null
        cameraSelector = null
        activeSessionId = null
    }

    private fun resolveRotation(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A missing display falls back to ROTATION_0.
            context.display?.rotation ?: Surface.ROTATION_0
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        }
    }

    private fun adjustFrameInterval(currentTime: Long) {
        // Example: a face 7 minutes ago gives 1500 ms. A face 3 minutes ago with the interval at
        // 1500 gives min(1000, 1500), which is 1000 ms, and the interval never rises above 1000
        // while faces are recent.
        frameIntervalMs = when {
            currentTime - lastFaceAt > 20 * 60 * 1000 -> 2000L // muito tempo sem rosto
            currentTime - lastFaceAt > 5 * 60 * 1000 -> 1500L // moderado
            else -> minOf(1000L, frameIntervalMs) // no máximo 1s
        }

        // Both counters reset together so the watchdog's equality check still works after the
        // wrap: the next run sees a stall only if no frame was analyzed in between.
        if (frameCount >= 999_999L) {
            frameCount = 0L
            lastFrameCount = 0L
        }
    }

    private fun processImage(imageProxy: ImageProxy): Bitmap? {
        return try {
            // Passes the previous bitmap in and stores whatever comes back, so the buffer follows
            // any replacement made by the preprocessor.
            preprocessor.rotateAndResizeImageProxy(imageProxy, frameBitmap).also {
                frameBitmap = it
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao processar frame da sentinela: ${e.message}", e)
            null
        }
    }

    companion object {
        private const val TAG = "FaceDetectionManager"
    }
}
