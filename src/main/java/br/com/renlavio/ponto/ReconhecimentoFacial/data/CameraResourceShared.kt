package br.com.renlavio.ponto.ReconhecimentoFacial.data

import android.util.Log

import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * CameraResourceShared é um objeto singleton responsável por gerenciar o recurso de hardware da câmera de forma centralizada.
 *
 * O acesso e a posse de vídeo ou captura da câmera devem ser controlados através desta classe para evitar conflitos de acesso
 * entre diferentes partes do app.
 *
 * 📌 Benefícios:
 * - Garante que apenas um solicitante (owner) possa acessar a câmera por vez.
 *
 * 📌 Como usar:
 * ```kotlin
 * if (CameraResourceShared.tryAcquire(CameraResourceShared.CameraOwner.FACE_SENTINEL) != null) {
 *     // Pode acessar a câmera
 * } else {
 *     // Já ocupada por outro owner
 * }
 *
 * // Libere a câmera manualmente após o uso
 * CameraResourceShared.release(CameraResourceShared.CameraOwner.FACE_SENTINEL)
 * ```
 *
 * ⚠️ Importante:
 * - Utilize [tryAcquire] sempre que for acessar a câmera.
 * - Use [release] ou [forceRelease] quando terminar para permitir que outros sistemas possam usar a câmera.
 *
 */
object CameraResourceShared {

    private var _cameraExecutor: ExecutorService? = null

    // Referência para o LiveData atual e nosso observer
    private var currentLiveData: LiveData<CameraState>? = null
    private var cameraStateObserver: Observer<CameraState>? = null

    /**
     * Enum para identificar qual parte do app está usando a câmera.
     */
    enum class CameraOwner {
        FACE_SENTINEL,
        FACE_RECOGNITION,
        FACE_ENROLLMENT,
        PHOTO_CAPTURE
    }

    /**
     * Written only under ownerLock; isOwner, isSession, markFrame and getLastFrameAt read it
     * without the lock.
     */
    @Volatile
    private var currentOwner: CameraOwner? = null

    @Volatile
    private var currentSessionId: Long = 0

    @Volatile
    private var lastFrameAt: Long = 0

    @Volatile
    var isFaceDetector: Boolean = false

    @Volatile
    var isNewFace: Boolean = false

    /**
     * Starts as CLOSED, so isCameraAvailable reads true until monitorarCamera delivers a real
     * state.
     */
    private val _cameraStatus =
        MutableStateFlow<CameraState.Type>(CameraState.Type.CLOSED)

    /**
     * Executor compartilhado para operações da câmera.
     *
     * Fornece uma instância única de [ExecutorService] para execução de tarefas da câmera,
     * recriada caso a anterior tenha sido finalizada.
     *
     * @return Um [ExecutorService] para execução de tarefas relacionadas à câmera.
     */
    val cameraExecutor: ExecutorService
        get() {
            // A null or shut-down executor is replaced by a new single-thread one, so tasks sent
            // through this getter run one at a time, in order.
            if (_cameraExecutor == null || _cameraExecutor!!.isShutdown) {
                _cameraExecutor = Executors.newSingleThreadExecutor()
            }
            return _cameraExecutor!!
        }

    private val ownerLock = Any()

    /**
     * Tenta adquirir a posse da câmera.
     *
     * @param owner Identificador da parte do app que deseja usar a câmera
     * @return o id da nova sessão se a câmera foi adquirida, null se já está ocupada por outro owner
     */
    fun tryAcquire(owner: CameraOwner): Long? {
        synchronized(ownerLock) {
            // The current owner can acquire again and gets a new session. Any other owner gets
            // null until release.
            if (currentOwner == null || currentOwner == owner) {
                currentOwner = owner
                // Every acquire bumps the id, so work tied to an older session fails isSession.
                // For example, two acquires give ids 1 and 2, and id 1 is then stale.
                currentSessionId++
                lastFrameAt = 0L
                Log.d("CameraResourceShared", "Camera adquirida por $owner session=$currentSessionId")
                return currentSessionId
            }
            Log.d("CameraResourceShared", "Camera ocupada por $currentOwner. Owner $owner aguardando.")
            return null
        }
    }

    /**
     * Libera a posse da câmera.
     *
     * @param owner Identificador da parte do app que está liberando a câmera
     */
    fun release(owner: CameraOwner) {
        synchronized(ownerLock) {
            // A release from a non-owner is ignored, so a late release cannot free a camera now
            // held by someone else. The session id is never reset, so ids keep growing.
            if (currentOwner == owner) {
                Log.d("CameraResourceShared", "Camera liberada por $owner session=$currentSessionId")
                currentOwner = null
                lastFrameAt = 0L
                isFaceDetector = false
            }
        }
    }

    /**
     * Has the same effect as release, but logs a warning with the reason.
     */
    fun forceRelease(owner: CameraOwner, motivo: String) {
        synchronized(ownerLock) {
            if (currentOwner == owner) {
                Log.w("CameraResourceShared", "Camera liberada forcadamente por $owner motivo=$motivo session=$currentSessionId")
                currentOwner = null
                lastFrameAt = 0L
                isFaceDetector = false
            }
        }
    }

    fun isOwner(owner: CameraOwner): Boolean {
        return currentOwner == owner
    }

    fun isSession(owner: CameraOwner, sessionId: Long): Boolean {
        return currentOwner == owner && currentSessionId == sessionId
    }

    /**
     * Frames from non-owners are dropped. Acquire and release reset lastFrameAt to 0, so 0 means
     * no frame yet in the current session.
     */
    fun markFrame(owner: CameraOwner) {
        if (currentOwner == owner) {
            lastFrameAt = System.currentTimeMillis()
        }
    }

    /**
     * Non-owners always read 0.
     */
    fun getLastFrameAt(owner: CameraOwner): Long {
        return if (currentOwner == owner) lastFrameAt else 0L
    }

    /**
     * Retorna o CameraOwner atual como string.
     */
    fun getCurrentOwnerName(): String = currentOwner?.name ?: "NONE"

    fun monitorarCamera(cameraProvider: ProcessCameraProvider, selector: CameraSelector) {
        try {
            // Removes the previous observer first, so repeated calls leave at most one observer
            // registered.
            pararMonitoramento()

            // If no available camera matches the selector, the LiveData is null and nothing is
            // observed.
            val cameraInfo = selector.filter(cameraProvider.availableCameraInfos).firstOrNull()
            currentLiveData = cameraInfo?.cameraState

            cameraStateObserver = Observer { state ->
                updateCameraStatus(state.type)
                state.error?.let { error ->
                    Log.e("CameraResourceShared", "Erro de hardware detectado: ${error.code}")
                }
            }

            // observeForever ignores lifecycles, so the observer stays until pararMonitoramento
            // removes it. LiveData requires this call on the main thread.
            currentLiveData?.observeForever(cameraStateObserver!!)
            Log.d("CameraResourceShared", "Monitoramento observeForever iniciado.")
        } catch (e: Exception) {
            // Failures are only logged; cameraStatus keeps its last value.
            Log.e("CameraResourceShared", "Erro ao iniciar monitoramento: ${e.message}")
        }
    }

    fun pararMonitoramento() {
        if (currentLiveData != null && cameraStateObserver != null) {
            currentLiveData?.removeObserver(cameraStateObserver!!)
            currentLiveData = null
            cameraStateObserver = null
            Log.d("CameraResourceShared", "Monitoramento observeForever removido.")
        }
    }

    /**
     * StateFlow que observa o status da câmera (never null).
     */
    val cameraStatus: StateFlow<CameraState.Type>
        get() = _cameraStatus

    /**
     * Atualiza o status da câmera (never null).
     *
     * @param newState O novo estado da câmera.
     */
    fun updateCameraStatus(newState: CameraState.Type) {
        _cameraStatus.value = newState
        Log.d("CameraResourceShared", "Status atualizado para: $newState owner=${getCurrentOwnerName()}")
    }

    /**
     * Verifica se a câmera está fechada (pronta para uso).
     */
    val isCameraAvailable: Boolean
        get() = _cameraStatus.value === CameraState.Type.CLOSED

    /**
     * Verifica se a câmera está em transição (aguardar).
     */
    val isCameraPending: Boolean
        get() = _cameraStatus.value === CameraState.Type.CLOSING ||
                _cameraStatus.value === CameraState.Type.PENDING_OPEN ||
                _cameraStatus.value === CameraState.Type.OPENING

    /**
     * Finaliza o executor de câmera quando não for mais necessário.
     * Deve ser chamado apenas quando todos os usos da câmera forem concluídos.
     */
    fun shutdownExecutor() {
        // Queued tasks still run, but no new ones are accepted. The next read of cameraExecutor
        // creates a fresh executor.
        _cameraExecutor?.shutdown()
        _cameraExecutor = null
    }
}
