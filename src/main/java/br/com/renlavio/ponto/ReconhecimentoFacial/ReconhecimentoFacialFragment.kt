/*
 * Runs live face recognition on the front camera and turns a confirmed match into a time-clock
 * punch. CameraX binds a preview and an RGBA analysis use case. The analyzer handles at most one
 * frame every 200 ms: it turns the frame into a bitmap, asks the view model for faces and draws
 * the mapped boxes over the preview. A single face starts a countdown, and if the same person is
 * still seen when it ends, the employee is checked and the confirmation screen opens with the
 * photo, score and optional GPS. Camera access is shared through CameraResourceShared sessions,
 * and a 10-second watchdog restarts a stalled camera. A 3-second no-face timer hands control back
 * to manual punching.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.CadastroReconhecimentoFacial.CadastroReconhecimentoFacialActivity
import br.com.renlavio.ponto.Camera2.OptimizedFacePreprocessor
import br.com.renlavio.ponto.Funcoes.GPSTracker
import br.com.renlavio.ponto.MainActivity
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.View.ConfirmacaoBatidaActivity

import com.google.android.material.button.MaterialButton
import com.google.common.util.concurrent.ListenableFuture

import futura.android.mensage.br.MensagemView

import genericFutura.model.geral.CadastroEndereco

import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The fields below are shared between the analyzer thread, main-thread handlers and coroutines on
 * lifecycleScope. Resets such as stopCamera, resetRecognitionState and the hide-camera runnable
 * each clear overlapping subsets of them.
 */
class ReconhecimentoFacialFragment : Fragment() {

    //obj
    private lateinit var previewView: PreviewView
    /**
     * Assigned only in onStart, which returns early while MainActivity.ativaTecladoBatidaManual is
     * true, so code that can run before that must check isInitialized first, as
     * setBoundingBoxScannerEnabled does.
     */
    private lateinit var boundingBoxOverlay: BoundingBoxOverlay
    /**
     * Built in startCamera and read with !! inside its provider listener; stopCamera sets it back
     * to null.
     */
    private var cameraSelector: CameraSelector? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null

    // @var
    private var fadeAnim: ObjectAnimator? = null
    /**
     * These four sizes are the cache key for boundingBoxTransform. The matrix is rebuilt only when
     * the frame size or the measured root view size changes.
     */
    private var lastTransformFrameWidth = 0
    private var lastTransformFrameHeight = 0
    private var lastTransformViewWidth = 0
    private var lastTransformViewHeight = 0
    private var overlayWidth = 0

    //otimizacao
    private val analysisInterval = 200L   // Intervalo mínimo entre análises (200 ms)
    private var lastAnalyzedTime = 0L
    /**
     * Passed back into rotateImageProxyToBitmap as the bitmap to reuse, so successive frames can
     * share one allocation.
     */
    private var frameBitmap: Bitmap? = null
    var confirmedFrame: Bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)

    // --- contador de mudança face ---
    private val MOVE_THRESHOLD = 0.15f
    /**
     * Even when the face stays still, a new focus and metering request is sent once this many
     * milliseconds have passed since the last one.
     */
    private val FOCUS_INTERVAL = 2000L
    /**
     * Relative face centre (0..1) used for the last focus request; focusOnFace compares against
     * it.
     */
    private var lastFaceX = 0f
    private var lastFaceY = 0f
    private var lastFocusTime = 0L

    // ---  parar camera ---
    private val noFaceGraceMillis = 1000L          // 1 segundo
    private val hideCameraDelayMillis = 3000L      // 3 segundos
    /**
     * Refreshed on every frame that contains a face and on every camera start, so the grace period
     * counts from whichever happened last.
     */
    private var lastFaceDetectedTime = System.currentTimeMillis()
    /**
     * Counts every analyzer callback, including dropped frames, so the watchdog can tell a live
     * camera from a stalled one. It starts at -1, and startCamera resets it to that value.
     */
    private var frameCount = -1
    private var lastFrameCount = -1

    /**
     * Turns the per-second countdown beep on or off. processRecognizedFace turns it off once a
     * punch is dispatched, and onViewCreated turns it back on.
     */
    private var useContador = true
    /**
     * Guard flag plus saved values, so the boost is applied at most once and
     * restoreRecognitionBrightness can put back exactly what was there before.
     */
    private var brightnessBoostApplied = false
    private var previousWindowBrightness: Float? = null
    private var previousSystemBrightness: Int? = null
    /**
     * Last phrase actually spoken and its elapsedRealtime stamp, used for the speech cooldown.
     */
    private var lastSpokenFeedback = ""
    private var lastSpokenAt = 0L

    /**
     * Must be 0 when the countdown ends for the punch to go ahead. getDetectionLabel shows the
     * recognized name only while it is below 2.
     */
    var countdownMismatchCount = 0
    var candidatePersonId: Long? = null
    /**
     * Updated by each frame with exactly one face. The countdown's onFinish requires this person
     * to match and the timestamp to be at most 1500 ms old.
     */
    var lastRecognizedPerson: ImageVectorUseCase.FaceRecognitionResult? = null
    var lastRecognizedAt: Long = 0L

    /**
     * Terminal configuration read in onCreate. It supplies the countdown length, sound effects,
     * GPS capture and the company and address ids.
     */
    private lateinit var mRepn: Repn
    /**
     * Filled by processRecognizedFace with the service address id, or the billing address id as a
     * fallback, and sent in the punch bundle.
     */
    private var mEndPrestacaoServicoID = 0

    /**
     * Countdown length in milliseconds before a recognized face becomes a punch. onCreateView
     * overwrites it from the configured setting.
     */
    var FACE_DETECTION_TIMEOUT: Long = 1000L // 1 segundo padrão
    /**
     * Identity this fragment uses with CameraResourceShared. Every acquire, release, ownership
     * check and frame mark passes it.
     */
    private val cameraOwner = CameraResourceShared.CameraOwner.FACE_RECOGNITION
    /**
     * Session id returned by tryAcquire for the current start.
     */
    private var activeSessionId: Long? = null

    /**
     * Main-looper handler for the watchdog chain and for the one-second retry when another owner
     * holds the camera.
     */
    private val restartHandler = Handler(Looper.getMainLooper())

    /**
     * Watchdog that runs every 10 s while the camera is usable and owned. If frameCount has not
     * changed since the last run, no analyzer callback arrived and the camera is stopped and
     * started again. For example, if the last check stored 120 and frameCount is still 120, it
     * restarts; if frameCount is 170, it stores 170 and waits.
     */
    private val restartRunnable = object : Runnable {
        override fun run() {
            try {
                if (canUseCamera() && CameraResourceShared.isOwner(cameraOwner)) {
                    if (frameCount == lastFrameCount) {
                        lastFrameCount = 0
                        frameCount = 1
                        stopCamera { startCamera() }
                        Log.d("ReconhecimentoFacial", "Câmera travada detectada! Reiniciando...")
                    } else {
                        lastFrameCount = frameCount
                    }
                    // Keeps the counter bounded by resetting both values together, so the next
                    // comparison starts from equal values.
                    if (frameCount >= 999999) {
                        frameCount = 0
                        lastFrameCount = 0
                    }
                }
            } finally {
                // Removing pending copies first keeps a single chain alive even if startMonitor has
                // also posted this runnable.
                restartHandler.removeCallbacks(this)
                // The chain continues only while the camera is still usable and owned; otherwise
                // it ends until startMonitor posts it again.
                if (canUseCamera() && CameraResourceShared.isOwner(cameraOwner)) {
                    restartHandler.postDelayed(this, 10000)
                }
            }
        }
    }

    /**
     * Called after a successful bind. Clearing any pending run first keeps at most one watchdog
     * chain scheduled, and the first check happens 10 s later.
     */
    fun startMonitor() {
        stopMonitor()
        if (canUseCamera() && CameraResourceShared.isOwner(cameraOwner)) {
            restartHandler.postDelayed(restartRunnable, 10000)
        }
    }

    /**
     * Cancels only pending watchdog runs; the acquire-retry lambdas posted on the same handler are
     * separate callbacks.
     */
    fun stopMonitor() {
        restartHandler.removeCallbacks(restartRunnable)
    }

    /**
     * True only when the fragment is attached, its activity is neither finishing nor destroyed, it
     * has a view and rootView, and the view lifecycle is at least STARTED. Because &&
     * short-circuits, viewLifecycleOwner is read only after getView() is non-null; Fragment throws
     * when that owner is read without a view.
     */
    fun canUseCamera(): Boolean {
        if (!isAdded || context == null) return false
        val host = activity ?: return false
        return !host.isFinishing && !host.isDestroyed && getView() != null && rootView != null && viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }


    /**
     * Decides whether ensureBoundingBoxTransform mirrors the boxes horizontally; startCamera
     * always binds the front lens.
     */
    private var cameraFacing = CameraSelector.LENS_FACING_FRONT
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The factory passes the Application into the view model constructor, so the view model is
     * scoped to this fragment but does not hold the activity.
     */
    val viewModel: ReconhecimentoFacialViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ReconhecimentoFacialViewModel(requireActivity().application) as T
            }
        }
    }
    private var savedOrientation: Int? = null

    //bounding box e countdown
    var rootView: View? = null

    var consecutiveRecognitions = 0
    private lateinit var soundPool: SoundPool
    private var soundBeep = 0
    private var soundCamera = 0
    private var textToSpeech: TextToSpeech? = null
    private var isTextToSpeechReady = false

    private var countDownTimer: CountDownTimer? = null
    var isCountdownRunning = false

    //reconhecimento
    var isProcessing = false  // Evita análises simultâneas
    /**
     * Shared executor on which the analyzer runs, so frame conversion happens off the main thread.
     */
    private var cameraExecutor = CameraResourceShared.cameraExecutor
    val preprocessor = OptimizedFacePreprocessor.getInstance()


    //camera
    private var cameraControl: CameraControl? = null
    /**
     * Becomes true only after bindToLifecycle succeeds. The analyzer drops every frame while it is
     * false, so frames from a half-configured session are ignored.
     */
    private var isCameraActive = false
    /**
     * Forces the overlay matrix to be rebuilt after each camera start, even when the sizes look
     * the same.
     */
    private var isBoundingBoxTransformedInitialized = false
    private var boundingBoxTransform = Matrix()

    //navegação
    private var ishandlerCameraActive = false

    //countdown
    var missingFramesCount = 0

    /**
     * Locks the activity to the orientation it has at creation, so a rotation does not recreate
     * the fragment mid-recognition; onDestroyView releases the lock. Other orientation values
     * leave the request untouched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRepn = FuturaMobilePontoApplication.getRepn()

        // Orientação inicial
        val newOrientation = resources.configuration.orientation
        savedOrientation = newOrientation
        when (newOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            Configuration.ORIENTATION_LANDSCAPE -> activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        //---
        val audioAttrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_GAME)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(5)                     // suporta até 5 sons simultâneos
            .setAudioAttributes(audioAttrs)
            .build()

        // load returns the sound ids that play() needs later in the countdown and in
        // processRecognizedFace.
        soundBeep = soundPool.load(requireContext(), R.raw.beep, 1)
        soundCamera = soundPool.load(requireContext(), R.raw.camera, 1)
        initializeTextToSpeech()
    }

    /**
     * The engine is built on the application context and initialises asynchronously.
     * isTextToSpeechReady stays false until the callback runs, and it becomes true only if pt-BR
     * voice data is available, so feedback before that is silently skipped.
     */
    private fun initializeTextToSpeech() {
        textToSpeech = TextToSpeech(requireContext().applicationContext) { status ->
            isTextToSpeechReady = if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
                val result = textToSpeech?.setLanguage(Locale.forLanguageTag("pt-BR"))
                val isReady = result != TextToSpeech.LANG_MISSING_DATA &&
                        result != TextToSpeech.LANG_NOT_SUPPORTED
                if (!isReady) {
                    Log.w("ReconhecimentoFacial", "Voz pt-BR não disponível no dispositivo")
                }
                isReady
            } else {
                Log.e("ReconhecimentoFacial", "Falha ao inicializar TextToSpeech")
                false
            }
        }
    }

    /**
     * Speaks only the on-screen messages listed here, as short phrases; any other message returns
     * without speaking. Repeating the same phrase needs 6 s, and a different phrase needs 1.5 s.
     * For example, "Aproxime" at 0 s blocks "Aproxime" at 3 s, but "Afaste-se" at 2 s is spoken
     * and cuts off the previous speech because of QUEUE_FLUSH.
     */
    private fun speakRecognitionFeedback(message: String) {
        if (!mRepn.mobileEfeitoSonoro || !isTextToSpeechReady) return

        val spokenMessage = when (message) {
            "Posicione o rosto na câmera" -> "Se posicione"
            "Aproxime mais o rosto da câmera" -> "Aproxime"
            "Afaste um pouco o rosto da câmera" -> "Afaste-se"
            "Centralize o rosto na câmera" -> "Centralize o rosto"
            "Apenas uma pessoa deve estar na câmera" -> "Apenas uma pessoa"
            "Ambiente escuro. Melhore a iluminação do rosto" -> "Baixa iluminação"
            "Rosto com pouca definição. Ajuste a iluminação" -> "Pouca definição"
            "Iluminação muito forte no rosto" -> "Iluminação muito forte"
            "Olhe de frente para a câmera" -> "Olhe para a câmera"
            else -> return
        }

        val now = SystemClock.elapsedRealtime()
        val cooldownMillis = if (spokenMessage == lastSpokenFeedback) 6000L else 1500L
        if (now - lastSpokenAt < cooldownMillis) return

        val result = textToSpeech?.speak(
            spokenMessage,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "recon_feedback_$now"
        )
        // The cooldown starts only when speak reports SUCCESS, so a rejected call can be retried
        // on the next frame.
        if (result == TextToSpeech.SUCCESS) {
            lastSpokenFeedback = spokenMessage
            lastSpokenAt = now
        }
    }

    /**
     * Raises the screen to full brightness for recognition unless it has already done so or the
     * battery is hot. Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED
     * intent without registering anything. EXTRA_TEMPERATURE is in tenths of a degree: 385 becomes
     * 38.5 °C and the boost applies, while 400 becomes 40.0 °C and it does not.
     */
    private fun applyRecognitionBrightness() {
        if (brightnessBoostApplied) return
        val host = activity ?: return
        val rawTemperature = requireContext()
            .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        if (rawTemperature <= 0) {
            Log.w("ReconhecimentoFacial", "Brilho máximo não aplicado: temperatura indisponível")
            return
        }
        val temperatureCelsius = rawTemperature / 10f
        Log.i(
            "RECON_TEMPERATURA",
            "Temperatura capturada: bruto=$rawTemperature, celsius=${temperatureCelsius}°C, limiteBrilhoMaximo=40.0°C"
        )
        if (temperatureCelsius >= 40f) {
            Log.w(
                "ReconhecimentoFacial",
                "Brilho máximo não aplicado: temperatura=${temperatureCelsius}°C"
            )
            return
        }
        // The window and system values are saved before they change; the window value may be
        // BRIGHTNESS_OVERRIDE_NONE when no override was set.
        val window = host.window
        val layoutParams = window.attributes
        previousWindowBrightness = layoutParams.screenBrightness
        val contentResolver = host.contentResolver
        previousSystemBrightness = try {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Settings.SettingNotFoundException) {
            null
        }
        // Writing the system setting needs the WRITE_SETTINGS grant. Without it only the window
        // override below takes effect.
        if (Settings.System.canWrite(host)) {
            Settings.System.putInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                255
            )
        } else {
            Log.w(
                "RECON_BRILHO",
                "Sem permissão para alterar o brilho do sistema"
            )
        }
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        window.attributes = layoutParams
        brightnessBoostApplied = true
        // Read back only for the log line; -1 marks a missing setting.
        val systemBrightness = try {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Settings.SettingNotFoundException) {
            -1
        }
        val windowBrightness = window.attributes.screenBrightness
        Log.i(
            "RECON_BRILHO",
            "Brilho aplicado: sistema=$systemBrightness, janela=$windowBrightness, anteriorSistema=$previousSystemBrightness, anteriorJanela=$previousWindowBrightness, temperatura=${temperatureCelsius}°C"
        )
    }

    /**
     * Puts back the saved brightness only where the value is still the one this fragment set, so a
     * change made by the user or by other code in between is kept. Either way the saved values and
     * the flag are cleared, so the next onResume can apply the boost again.
     */
    private fun restoreRecognitionBrightness() {
        if (!brightnessBoostApplied) return
        val windowBrightness = previousWindowBrightness
        val systemBrightness = previousSystemBrightness
        val host = activity
        val window = host?.window
        if (windowBrightness != null && window != null) {
            val layoutParams = window.attributes
            // The window value is a float, so it is compared with a small tolerance below
            // BRIGHTNESS_OVERRIDE_FULL rather than for equality.
            if (layoutParams.screenBrightness >= WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL - 0.01f) {
                layoutParams.screenBrightness = windowBrightness
                window.attributes = layoutParams
                Log.d(
                    "ReconhecimentoFacial",
                    "Brilho anterior restaurado"
                )
            } else {
                Log.d(
                    "ReconhecimentoFacial",
                    "Brilho atual preservado após ajuste externo"
                )
            }
        }
        if (systemBrightness != null && host != null && Settings.System.canWrite(host)) {
            val contentResolver = host.contentResolver
            val currentSystemBrightness = try {
                Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            } catch (e: Settings.SettingNotFoundException) {
                -1
            }
            // 255 is the value applyRecognitionBrightness wrote; any other value means something
            // else changed the system brightness.
            if (currentSystemBrightness == 255) {
                Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    systemBrightness
                )
                Log.i(
                    "RECON_BRILHO",
                    "Brilho do sistema restaurado para $systemBrightness"
                )
            } else {
                Log.i(
                    "RECON_BRILHO",
                    "Brilho do sistema preservado após ajuste externo: $currentSystemBrightness"
                )
            }
        }
        previousWindowBrightness = null
        previousSystemBrightness = null
        brightnessBoostApplied = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Converts the configured counter step into milliseconds, for example TMP_3 to 3000. TMP_0
        // gives 0, so the countdown shows no digit and the punch check runs as soon as the timer
        // starts.
        FACE_DETECTION_TIMEOUT = when (mRepn.mobileTempoContador) {
            Repn.RepTempoContador.TMP_0 -> 0L
            Repn.RepTempoContador.TMP_1 -> 1000L
            Repn.RepTempoContador.TMP_2 -> 2000L
            Repn.RepTempoContador.TMP_3 -> 3000L
            Repn.RepTempoContador.TMP_4 -> 4000L
            Repn.RepTempoContador.TMP_5 -> 5000L
        }

        rootView = inflater.inflate(R.layout.fragment_facial_register, container, false)
        startBorderAnimation()
        // Retorna a view configurada para reconhecimento facial
        return rootView!!
    }

    /**
     * Pulses the border view's alpha from 0 to 1 and back, 800 ms each way and without end;
     * onDestroyView cancels it.
     */
    private fun startBorderAnimation() {
        val borderView = rootView?.findViewById<View>(R.id.view_border_animation)
        borderView?.visibility = View.VISIBLE

        fadeAnim = ObjectAnimator.ofFloat(borderView, "alpha", 0f, 1f).apply {
            duration = 800
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // habilita o som do contador
        useContador = true

        // cadastro facial
        val buttonCadastrarFacial =
            view.findViewById<MaterialButton>(R.id.button_cadastrar_reconhecimento)
        // The camera is stopped before the registration screen opens. Setting the MainActivity
        // flag makes onStart and onResume skip the camera when this fragment becomes visible
        // again.
        buttonCadastrarFacial.setOnClickListener {
            this.stopCamera {
                activity?.runOnUiThread {
                    if (isAdded) {
                        MainActivity.ativaTecladoBatidaManual = true
                        startActivity(
                            Intent(
                                requireActivity(),
                                CadastroReconhecimentoFacialActivity::class.java
                            )
                        )
                    }
                }
            }
        }

        // cadastro normal
        val buttonCadastrarNormal =
            view.findViewById<MaterialButton>(R.id.button_cadastrar_normal)
        // Switches to manual punching: stopCamera clears the recognition state in its callback,
        // the soft keyboard is hidden, and MainActivity hides the camera on a timer and opens
        // manual entry.
        buttonCadastrarNormal.setOnClickListener {
            this.stopCamera {
                // limpa estados do reconhecimento
                lastRecognizedPerson = null
                candidatePersonId = null
                lastRecognizedAt = 0
                countdownMismatchCount = 0
                missingFramesCount = 0
                consecutiveRecognitions = 0
                lastAnalyzedTime = 0
            }

            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = requireActivity().currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }

            val activity = activity
            if (activity is MainActivity) {
                activity.onEscondeCameraComTimer()
                activity.batidaManual()
            }
        }

    }

    //bounding box - desenhar o quadrado
    fun drawBoundingBoxes(predictions: List<Prediction>) {
        boundingBoxOverlay.updatePredictions(predictions)
    }

    /**
     * A blank message hides the feedback text. Non-blank messages are shown, and they are also
     * spoken when they match one of the phrases speakRecognitionFeedback knows.
     */
    fun updateRecognitionFeedback(message: String) {
        rootView?.findViewById<TextView>(R.id.tv_recon_feedback)?.apply {
            text = message
            isVisible = message.isNotBlank()
        }
        speakRecognitionFeedback(message)
    }


    /**
     * Maps frame-space rectangles into view space with the shared matrix and gives each the same
     * label. It returns an empty list while the frame or view size is unknown, so nothing is drawn
     * until layout has happened.
     */
    fun buildPredictions(
        boxes: List<Rect>,
        frameWidth: Int,
        frameHeight: Int,
        label: String
    ): List<Prediction> {
        if (!ensureBoundingBoxTransform(frameWidth, frameHeight)) return emptyList()

        return boxes.map { rect ->
            val mapped = RectF(rect)
            boundingBoxTransform.mapRect(mapped)
            Prediction(mapped, label)
        }
    }

    /**
     * The recognized person's name replaces the default label only while a countdown is running
     * for a known person with fewer than 2 mismatches.
     */
    fun getDetectionLabel(defaultLabel: String = "Detectando"): String {
        return if (isCountdownRunning && lastRecognizedPerson != null && countdownMismatchCount < 2) {
            lastRecognizedPerson!!.personName
        } else {
            defaultLabel
        }
    }

    /**
     * Same mapping as the Rect overload, but each box is labelled with its recognized person's
     * name.
     */
    fun buildPredictions(
        results: List<ImageVectorUseCase.FaceRecognitionResult>,
        frameWidth: Int,
        frameHeight: Int
    ): List<Prediction> {
        if (!ensureBoundingBoxTransform(frameWidth, frameHeight)) return emptyList()

        return results.map { result ->
            val mapped = RectF(result.boundingBox)
            boundingBoxTransform.mapRect(mapped)
            Prediction(mapped, result.personName)
        }
    }

    /**
     * Builds and caches the matrix from analysis-frame pixels to root-view pixels. FIT scale types
     * use the smaller axis scale and the others the larger one, then the result is centred. For
     * example, a 720x1280 frame in a 1080x2100 view gives scales 1.5 and 1.640625; FILL uses
     * 1.640625, so the scaled width is 1181.25 and dx = -50.625. It returns false, and leaves the
     * matrix as it was, when any size is zero or negative.
     */
    private fun ensureBoundingBoxTransform(frameWidth: Int, frameHeight: Int): Boolean {
        val root = rootView ?: return false
        val viewWidth = root.measuredWidth
        val viewHeight = root.measuredHeight

        if (frameWidth <= 0 || frameHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return false
        if (
            isBoundingBoxTransformedInitialized &&
            lastTransformFrameWidth == frameWidth &&
            lastTransformFrameHeight == frameHeight &&
            lastTransformViewWidth == viewWidth &&
            lastTransformViewHeight == viewHeight
        ) {
            return true
        }

        val scaleX = viewWidth / frameWidth.toFloat()
        val scaleY = viewHeight / frameHeight.toFloat()
        val scale = when (previewView.scaleType) {
            PreviewView.ScaleType.FIT_CENTER,
            PreviewView.ScaleType.FIT_START,
            PreviewView.ScaleType.FIT_END -> min(scaleX, scaleY)

            else -> max(scaleX, scaleY)
        }
        val dx = (viewWidth - frameWidth * scale) * 0.5f
        val dy = (viewHeight - frameHeight * scale) * 0.5f

        // Order matters: scale, then centre, then mirror about the view centre. With a 1080-wide
        // view, a mapped left edge at 100 ends up at 980 once mirrored.
        boundingBoxTransform.reset()
        boundingBoxTransform.setScale(scale, scale)
        boundingBoxTransform.postTranslate(dx, dy)

        // Applied only for the front lens, matching the mirrored front-camera preview that
        // PreviewView shows.
        if (cameraFacing == CameraSelector.LENS_FACING_FRONT) {
            boundingBoxTransform.postScale(
                -1f,
                1f,
                viewWidth / 2f,
                viewHeight / 2f
            )
        }

        lastTransformFrameWidth = frameWidth
        lastTransformFrameHeight = frameHeight
        lastTransformViewWidth = viewWidth
        lastTransformViewHeight = viewHeight
        isBoundingBoxTransformedInitialized = true
        return true
    }


    /**
     * A frame with a face cancels any pending hide and restarts the grace clock. A frame without
     * one arms the hide timer once, when more than 1 s has passed since the last face. For
     * example, with the last face at 0 s, a face-free frame at 0.8 s does nothing, one at 1.2 s
     * schedules the hide for 4.2 s, and a face at 2 s cancels it.
     */
    fun handleFacePresence(hasFace: Boolean) {
        if (hasFace) {
            handlerCamera.removeCallbacks(hideCameraRunnable)
            ishandlerCameraActive = false
            lastFaceDetectedTime = System.currentTimeMillis()
        } else {
            val elapsedWithoutFace = System.currentTimeMillis() - lastFaceDetectedTime
            if (elapsedWithoutFace > noFaceGraceMillis && !ishandlerCameraActive) {
                ishandlerCameraActive = true

                // Agenda esconder a câmera após um pequeno atraso
                handlerCamera.postDelayed(hideCameraRunnable, hideCameraDelayMillis)
            }
        }
    }

    private val handlerCamera = Handler(Looper.getMainLooper())
    /**
     * Runs 3 s after the grace period. stopCamera finishes asynchronously, so the MainActivity
     * calls below may run before the state reset inside its callback. The manual punch waits a
     * further 500 ms and is skipped if the view has dropped below STARTED by then.
     */
    private val hideCameraRunnable = Runnable {
        // Verifica se o fragment ainda está conectado e com lifecycle suficiente antes de qualquer acão
        if (isAdded && viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {

            // 1. Para a câmera
            stopCamera {

                // 2. Limpa cache + contadores relacionados ao reconhecimento
                lastRecognizedPerson = null
                candidatePersonId = null
                lastRecognizedAt = 0
                countdownMismatchCount = 0
                missingFramesCount = 0
                consecutiveRecognitions = 0
                lastAnalyzedTime = 0
            }

            // 3. Se a activity for MainActivity, aciona o fluxo de batida
            val activity = activity
            if (activity is MainActivity) {
                activity.onEscondeCamera()

                // 4. Aguarda um pequeno intervalo antes da batida
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    // 5. Verifica de novo se ainda está vinculado à activity e fragment
                    if (isAdded && viewLifecycleOwner.lifecycle.currentState.isAtLeast(
                            Lifecycle.State.STARTED
                        )
                    ) {
                        activity.batidaManual()
                    }
                }, 500)
            }

            // 6. Reseta flag de controle da thread de esconder câmera
            ishandlerCameraActive = false

        } else {
            // Fragment não está mais visível ou ativo — apenas resetamos flag
            ishandlerCameraActive = false
        }
    }

    /**
     * Runs on the shared camera executor for every delivered frame. The frame is counted and
     * marked before any drop check, so the watchdog and the shared monitor see the camera as alive
     * even while frames are skipped.
     */
    private val analyzer = ImageAnalysis.Analyzer { image ->
        try {
            frameCount++
            CameraResourceShared.markFrame(cameraOwner)

            // Frames are dropped while the camera is not fully started, is owned by someone else,
            // a recognition is in flight, or the fragment cannot use the camera.
            if (!isCameraActive || !CameraResourceShared.isOwner(cameraOwner) || isProcessing || !canUseCamera()) {
                return@Analyzer
            }

            val currentTime = System.currentTimeMillis()

            // --- Limita frequência de análise ---
            if (currentTime - lastAnalyzedTime < analysisInterval) {
                return@Analyzer
            }

            lastAnalyzedTime = currentTime
            // Taken here and released in the coroutine's finally block, or straight away when
            // conversion fails, so at most one recognition is pending.
            isProcessing = true

            // --- Converte o frame recebido pela câmera para Bitmap válido ---
            val bitmap = preprocessor.rotateImageProxyToBitmap(image, frameBitmap)
            if (bitmap == null || bitmap.isRecycled) {
                isProcessing = false // evita travar o pipeline
                return@Analyzer
            }

            // --- Reutiliza o Bitmap de frame para reduzir GC e alocações ---
            frameBitmap = bitmap

            // --- Executa o reconhecimento facial em coroutine separada ---
            lifecycleScope.launch {
                try {
                    val results = viewModel.recognizeFaces(bitmap)
                    handleFacePresence(results.isNotEmpty())
                    drawBoundingBoxes(buildPredictions(results, bitmap.width, bitmap.height))
                    // Only a frame with exactly one face goes on to focus and the countdown; zero
                    // or several faces stop here after the boxes are drawn.
                    val person = results.singleOrNull() ?: return@launch
                    focusOnFace(person.boundingBox, bitmap.width, bitmap.height)
                    lastRecognizedPerson = person
                    lastRecognizedAt = System.currentTimeMillis()
                    // Later frames overwrite the reusable frame bitmap, so the punch keeps a copy.
                    val foto = if (isCountdownRunning) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, false)
                    // The photo captured by the frame that starts the countdown is the one sent
                    // with the punch, even though later frames keep refreshing
                    // lastRecognizedPerson.
                    startCountdown(person.personID) {
                        processRecognizedFace(person.personID, person.personName, foto, person.score)
                    }
                } finally {
                    isProcessing = false
                }
            }

        } catch (e: Exception) {
            isProcessing = false // garante liberação do lock mesmo em exceção
            Log.e("ReconhecimentoFacial", "2 - Erro no reconhecimento", e)

            val context = activity
            // The analyzer thread has no Looper, so the toast is shown on the main thread.
            context?.runOnUiThread {
                Toast.makeText(
                    context.applicationContext,
                    "2 - Erro no reconhecimento facial: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        } finally {
            // Fecha a imagem do frame para liberar buffer interno do ImageProxy
            image.close()
        }
    }


    /**
     * Cancels any countdown without triggering its onFinish and clears every recognition counter.
     * The countdown text is hidden, and the scanner animation is turned back on.
     */
    fun resetRecognitionState(feedbackMessage: String = "") {
        countDownTimer?.cancel()
        isCountdownRunning = false
        setBoundingBoxScannerEnabled(true)
        candidatePersonId = null
        lastRecognizedPerson = null
        lastRecognizedAt = 0
        countdownMismatchCount = 0
        missingFramesCount = 0
        consecutiveRecognitions = 0

        rootView?.findViewById<TextView>(R.id.tv_countdown)?.visibility = View.GONE
        if (feedbackMessage.isNotBlank()) {
            updateRecognitionFeedback(feedbackMessage)
        }
    }

    /**
     * The overlay's scanner effect is turned off while a countdown runs and back on whenever the
     * countdown ends or is cancelled.
     */
    private fun setBoundingBoxScannerEnabled(enabled: Boolean) {
        if (::boundingBoxOverlay.isInitialized) {
            boundingBoxOverlay.setScannerEnabled(enabled)
        }
    }

    // countdown
    fun startCountdown(personId: Long, onFinish: () -> Unit) {
        if (isCountdownRunning) {
            return
        }

        val root = rootView ?: return
        val tvCountdown = root.findViewById<TextView>(R.id.tv_countdown) ?: return
        isCountdownRunning = true
        countdownMismatchCount = 0
        setBoundingBoxScannerEnabled(false)

        if (FACE_DETECTION_TIMEOUT > 0) {
            tvCountdown.visibility = View.VISIBLE
            tvCountdown.text = (FACE_DETECTION_TIMEOUT / 1000L).toInt().toString()
        }

        countDownTimer = object : CountDownTimer(FACE_DETECTION_TIMEOUT, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val remaining =
                    ((millisUntilFinished + 999L) / 1000L).toInt().coerceAtLeast(1)
                if (useContador && mRepn.mobileEfeitoSonoro) {
                    soundPool.play(soundBeep, 1f, 1f, 1, 0, 1f)
                }
                tvCountdown.text = remaining.toString()
            }

            // The punch callback runs only if the same person was last seen at most 1500 ms ago
            // with no mismatches. For example, last seen 1.2 s before the finish means it
            // proceeds, while 2 s means it is silently dropped.
            override fun onFinish() {
                tvCountdown.visibility = View.GONE
                isCountdownRunning = false
                setBoundingBoxScannerEnabled(true)

                val stillSameCandidate =
                    System.currentTimeMillis() - lastRecognizedAt <= 1500L &&
                            countdownMismatchCount == 0 &&
                            lastRecognizedPerson?.personID == personId

                if (canUseCamera() && stillSameCandidate) {
                    onFinish.invoke()
                }
            }
        }.start()
    }

    /**
     * Turns a confirmed match into the punch confirmation screen. An id of 0 does nothing, and an
     * unknown employee returns quietly. Every exception inside the try, including validation
     * failures and null ids hit by !!, is shown as a warning message and no punch is sent.
     */
    fun processRecognizedFace(
        id: Long,
        name: String?,
        bitmap: Bitmap?,
        score: Float
    ) {
        // ENVIA PARA TELA DE CONFIRMACAO DE BATIDA
        // PASSANDO OS PARAMS NO BUNDLE
        // EMPRESA, ENDERECO PREST SERV
        // IMAGEM CAPTURADA
        // PODE TER GPS LIGADO OU NÃO
        if (id != 0L) {
            try {
                val funcionario = CadastroPontoFuncionario()
                if (!funcionario.LoadDB(" _id = '" + id.toInt() + "'")) {
                    return
                }

                //GARANTE Q TENHA O VALOR DA PRESTACAO DE SERVIÇO
                val EMPRESA_INTEGER = mRepn.getEmpresaInteger()
                // The service address configured on the terminal takes priority; when it is null
                // or 0, the company's billing address (FATURA) is loaded instead.
                if (EMPRESA_INTEGER != null && EMPRESA_INTEGER != 0) {
                    val empresa = CadastroPontoEmpresa()
                    val endEmpresa = CadastroPontoEndereco()
                    empresa.LoadDB(" _id = " + EMPRESA_INTEGER)

                    //Endereco de Prestação de Serviço
                    val ENDERECO_PRESTACAO_SERVICO_ID: Int? =
                        mRepn.getEndPrestacaoServicoInteger()
                    if (ENDERECO_PRESTACAO_SERVICO_ID != null && ENDERECO_PRESTACAO_SERVICO_ID != 0) {
                        endEmpresa.LoadDB(" _id = " + ENDERECO_PRESTACAO_SERVICO_ID)
                        mEndPrestacaoServicoID = endEmpresa.getId()!!
                    } else {
                        //Carrega o Endereco de Fatura
                        endEmpresa.LoadDB(
                            (" fk_cadastro = " + EMPRESA_INTEGER) +
                                    " and tipo_endereco = " + CadastroEndereco.CadastroEnderecoTipo.FATURA.ordinal
                        )
                        mEndPrestacaoServicoID = endEmpresa.getId()!!
                    }
                }

                //VALIDA SE O FUNCIONARIO PERTENCE A EMPRESA
                if (!funcionario.getEmpresa().equals(mRepn.getEmpresaInteger())) {
                    throw Exception(getString(R.string.funcionario_nao_pertence_a_empresa))
                }
                if (funcionario.utilizaPontoMobile != CadastroPontoFuncionario.UtilizaPontoMobileTipo.PONTO_MOBILE_APP_PESSOAL &&
                    funcionario.utilizaPontoMobile != CadastroPontoFuncionario.UtilizaPontoMobileTipo.SOMENTE_PONTO_MOBILE
                ) {
                    throw Exception(getString(R.string.funcionario_nao_autorizado))
                }
                // Stops the countdown beep from playing from here on; onViewCreated turns it back
                // on.
                useContador = false
                if (mRepn.mobileEfeitoSonoro) {
                    soundPool.play(soundCamera, 1f, 1f, 1, 0, 1f)
                }
                val bundle = Bundle()
                bundle.putInt("batida_funcionario_ponto_id", funcionario.id!!)
                bundle.putLong(
                    "batida_funcionario_ponto_data_hora",
                    Calendar.getInstance().timeInMillis
                )
                bundle.putBoolean("batida_funcionario_ponto_execute", true)
                bundle.putFloat("batida_funcionario_ponto_justificativa_score", score)

                //GPS
                if (mRepn.getMobileCapturaGps()) {
                    val gps = GPSTracker(getContext())
                    if (gps.canGetLocation()) {
                        val latitude = gps.getLatitude()
                        val longitude = gps.getLongitude()
                        bundle.putDouble("batida_funcionario_ponto_data_lat", latitude)
                        bundle.putDouble("batida_funcionario_ponto_data_long", longitude)
                    } else {
                        gps.showSettingsAlert()
                    }
                } else {
                    bundle.putDouble("batida_funcionario_ponto_data_lat", 0.0)
                    bundle.putDouble("batida_funcionario_ponto_data_long", 0.0)
                }
                bundle.putInt("batida_funcionario_ponto_empresa_id", mRepn.empresaInteger!!)
                bundle.putInt(
                    "batida_funcionario_ponto_end_prestacao_servico_id",
                    mEndPrestacaoServicoID
                )


                // The captured photo is sent as JPEG bytes.
                bundle.putByteArray(
                    "batida_funcionario_ponto_imagem",
                    bitmapToByteArray(
                        requireContext().applicationContext,
                        bitmap
                    )
                )
                val cadastroBatida = Intent(getActivity(), ConfirmacaoBatidaActivity::class.java)
                cadastroBatida.putExtras(bundle)
                // The camera is released asynchronously while the confirmation activity opens
                // right away with request code 5. The callback clears the recognition state and
                // sets the flag that keeps onStart and onResume from restarting the camera.
                this.stopCamera { //limpa estados do reconhecimento
                    lastRecognizedPerson = null
                    candidatePersonId = null
                    lastRecognizedAt = 0
                    countdownMismatchCount = 0
                    missingFramesCount = 0
                    consecutiveRecognitions = 0
                    lastAnalyzedTime = 0
                    MainActivity.ativaTecladoBatidaManual = true
                }
                startActivityForResult(cadastroBatida, 5)
            } catch (ex: Exception) {
                MensagemView.show(getActivity(), "" + ex.message, MensagemView.MensageTipo.AVISO)
            }
        }
    }


    /**
     * Compresses the bitmap to JPEG at quality 70. A null bitmap gives an empty array, because
     * nothing is written to the stream.
     */
    private fun bitmapToByteArray(context: Context, bitmap: Bitmap?): ByteArray? {
        try {
            val stream = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 70, stream)
            return stream.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }



    /**
     * Clears the active flags, the watchdog, the hide timer and the countdown at once, then
     * unbinds asynchronously on the main executor. When the camera is not owned by this fragment,
     * or the context is gone, the callback runs immediately; otherwise it runs from the listener's
     * finally block, even when unbinding fails. Callers must therefore not assume either
     * synchronous or delayed completion.
     */
    fun stopCamera(onStopped: (() -> Unit)? = null) {
        isProcessing = false
        isCameraActive = false
        stopMonitor()
        // Cancela o agendamento de esconder a câmera
        handlerCamera.removeCallbacks(hideCameraRunnable)
        ishandlerCameraActive = false
        countDownTimer?.cancel()
        isCountdownRunning = false
        setBoundingBoxScannerEnabled(true)

        // Ownership is read before the references are dropped. The listener checks it again,
        // because another owner may take the camera before the provider future completes.
        val ownedByFragment = CameraResourceShared.isOwner(cameraOwner)

        cameraProviderFuture = null
        cameraProvider = null
        cameraSelector = null
        activeSessionId = null

        if (!ownedByFragment) {
            onStopped?.invoke()
            return
        }

        val context = context ?: run {
            CameraResourceShared.forceRelease(cameraOwner, "Reconhecimento sem contexto no stop")
            onStopped?.invoke()
            return
        }

        val safeContext = context.applicationContext ?: run {
            CameraResourceShared.forceRelease(
                cameraOwner,
                "Reconhecimento sem contexto no stop"
            )
            onStopped?.invoke()
            return
        }

        val providerFuture = ProcessCameraProvider.getInstance(safeContext)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                if (CameraResourceShared.isOwner(cameraOwner)) {
                    provider.unbindAll()

                    CameraResourceShared.pararMonitoramento()
                    CameraResourceShared.updateCameraStatus(CameraState.Type.CLOSED)
                    CameraResourceShared.release(cameraOwner)
                }
                Log.d(
                    "ReconhecimentoFacial",
                    "Camera desvinculada owner=$cameraOwner session=$activeSessionId"
                )
            } catch (e: Exception) {
                CameraResourceShared.forceRelease(
                    cameraOwner,
                    "Erro stop reconhecimento: ${e.message}"
                )
                Log.e("ReconhecimentoFacial", "Erro ao desvincular camera", e)
            } finally {
                onStopped?.invoke()
            }
        }, ContextCompat.getMainExecutor(safeContext))
    }

    /**
     * Does nothing when the fragment cannot use the camera or already has it running. If another
     * owner holds the camera, it tries again every second for as long as the fragment can still
     * use it.
     */
    private fun startCamera() {
        if (!canUseCamera() || (isCameraActive && CameraResourceShared.isOwner(cameraOwner))) {
            return
        }

        val sessionId = CameraResourceShared.tryAcquire(cameraOwner)
        if (sessionId == null) {
            Log.d(
                "ReconhecimentoFacial",
                "Camera ocupada por ${CameraResourceShared.getCurrentOwnerName()}, aguardando reconhecimento"
            )
            restartHandler.postDelayed({
                if (canUseCamera()) {
                    startCamera()
                }
            }, 1000)
            return
        }

        // A fresh start resets the watchdog counters to -1, forces the overlay matrix to be
        // rebuilt, and restarts the no-face grace clock.
        activeSessionId = sessionId
        isProcessing = false
        isCameraActive = false
        frameCount = -1
        lastFrameCount = -1
        isBoundingBoxTransformedInitialized = false
        lastFaceDetectedTime = System.currentTimeMillis()

        val context = context ?: run {
            CameraResourceShared.forceRelease(
                cameraOwner,
                "Reconhecimento sem contexto no start"
            )
            return
        }

        val safeContext = context.applicationContext ?: run {
            CameraResourceShared.forceRelease(
                cameraOwner,
                "Reconhecimento sem contexto no start"
            )
            return
        }

        val providerFuture = ProcessCameraProvider.getInstance(safeContext)
        cameraProviderFuture = providerFuture
        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
            .build()

        providerFuture.addListener({
            try {
                // The lifecycle or session may have changed while the provider future was pending.
                // The start is abandoned and the camera released unless this exact session is
                // still current.
                if (!canUseCamera() || !CameraResourceShared.isSession(cameraOwner, sessionId)) {
                    CameraResourceShared.forceRelease(
                        cameraOwner,
                        "Reconhecimento start cancelado pelo lifecycle/session"
                    )
                    return@addListener
                }

                val provider = providerFuture.get()
                cameraProvider = provider

                val currentContext = getContext()
                // The rotation is read from the display so preview and analysis frames share the
                // screen's orientation; it falls back to ROTATION_0 when no context or display is
                // available.
                val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) currentContext?.display?.rotation ?: Surface.ROTATION_0 else @Suppress("DEPRECATION") (currentContext?.getSystemService(
                    Context.WINDOW_SERVICE
                ) as? WindowManager)?.defaultDisplay?.rotation
                    ?: Surface.ROTATION_0
                val preview = Preview.Builder()
                    .setTargetRotation(rotation)
                    .build()
                preview.setSurfaceProvider(previewView.getSurfaceProvider())

                // Determina a resolução baseada na orientação atual
                val displayMetrics = resources.displayMetrics
                // Asks for 720p in the screen's orientation, for example 720x1280 on a portrait
                // screen. The fallback picks the closest smaller size first, then the closest
                // larger one.
                val targetResolution =
                    if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                        Size(1280, 720)
                    } else {
                        Size(720, 1280)
                    }

                val resolutionSelector = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            targetResolution,
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                        )
                    )
                    .setAllowedResolutionMode(ResolutionSelector.PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION)
                    .build()


                val imageAnalysisBuilder = ImageAnalysis.Builder()
                    .setResolutionSelector(resolutionSelector)
                    .setTargetRotation(rotation)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)

                // RGBA output, keeping only the latest frame with a queue depth of 1, so the
                // analyzer always sees the newest frame and never a backlog.
                val analysis = imageAnalysisBuilder.setImageQueueDepth(1).build()
                analysis.setAnalyzer(cameraExecutor, analyzer)

                // Any use cases still bound on the process-wide provider are removed before
                // binding, because the camera is shared with other owners.
                provider.unbindAll()
                var camera: Camera
                val viewPort = previewView.viewPort
                // A shared ViewPort makes analysis frames use the same crop as the preview.
                // Without one, the two use cases are bound separately.
                if (viewPort != null) {
                    val useCaseGroup = UseCaseGroup.Builder()
                        .addUseCase(preview)
                        .addUseCase(analysis)
                        .setViewPort(viewPort)
                        .build()
                    // Binding to viewLifecycleOwner lets CameraX also stop the camera when the
                    // fragment's view stops.
                    camera =
                        provider.bindToLifecycle(viewLifecycleOwner, cameraSelector!!, useCaseGroup)
                } else {
                    camera = provider.bindToLifecycle(
                        viewLifecycleOwner,
                        cameraSelector!!,
                        preview,
                        analysis
                    )
                }

                CameraResourceShared.monitorarCamera(provider, cameraSelector!!)

                // Usado para controle de foco
                cameraControl = camera.cameraControl
                // Set only after a successful bind and before the watchdog starts, so the analyzer
                // begins processing only from here on.
                isCameraActive = true
                Log.d(
                    "ReconhecimentoFacial",
                    "Camera iniciada owner=$cameraOwner session=$sessionId analysis=${analysis.resolutionInfo?.resolution} preview=${preview.resolutionInfo?.resolution} viewPort=${viewPort != null}"
                )
                startMonitor()

            } catch (e: Exception) {
                isCameraActive = false
                CameraResourceShared.forceRelease(
                    cameraOwner,
                    "Erro start reconhecimento: ${e.message}"
                )
                Log.e("ReconhecimentoFacial", "Erro ao configurar camera", e)
            }
        }, ContextCompat.getMainExecutor(safeContext))
    }


    /**
     * Sends a tap-to-focus style autofocus and auto-exposure request at the face centre, in
     * preview view coordinates. Empty rectangles, zero sizes and an unbuilt matrix are ignored.
     * For example, a move from (0.50, 0.40) to (0.70, 0.42) exceeds the 0.15 threshold and
     * refocuses; a move to (0.55, 0.42) within 2 s does not.
     */
    fun focusOnFace(faceRect: Rect, width: Int, height: Int) {
        if (width == 0 || height == 0) {
            return
        }
        if (faceRect.left == 0 && faceRect.top == 0 && faceRect.right == 0 && faceRect.bottom == 0) {
            return
        }

        try {
            val now = System.currentTimeMillis()
            if (!ensureBoundingBoxTransform(width, height)) {
                return
            }

            val mappedRect = RectF(faceRect)
            boundingBoxTransform.mapRect(mappedRect)

            // The mapped centre is clamped to the preview bounds and divided by its size to give
            // the relative position used for the movement check.
            val normalizedX = mappedRect.centerX()
                .coerceIn(0f, previewView.width.toFloat())
            val normalizedY = mappedRect.centerY()
                .coerceIn(0f, previewView.height.toFloat())
            val xRel = normalizedX / previewView.width.toFloat()
            val yRel = normalizedY / previewView.height.toFloat()

            val dx = abs(xRel - lastFaceX)
            val dy = abs(yRel - lastFaceY)

            if (dx > MOVE_THRESHOLD || dy > MOVE_THRESHOLD || now - lastFocusTime > FOCUS_INTERVAL) {
                lastFaceX = xRel
                lastFaceY = yRel
                lastFocusTime = now

                lifecycleScope.launch(Dispatchers.Main) {
                    if (canUseCamera() && isCameraActive && CameraResourceShared.isOwner(
                            cameraOwner
                        )
                    ) {
                        // meteringPointFactory takes coordinates in PreviewView's own pixel space,
                        // so the clamped values are used, not the relative ones.
                        val focusPoint = previewView.meteringPointFactory
                            .createPoint(normalizedX, normalizedY)

                        val action = FocusMeteringAction.Builder(
                            focusPoint,
                            FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
                        )
                            .setAutoCancelDuration(3, TimeUnit.SECONDS)
                            .build()
                        cameraControl?.startFocusAndMetering(action)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ReconhecimentoFacial", "focusOnFace - Erro no reconhecimento", e)
        }
    }

    /**
     * Skips the camera entirely while the manual-punch flag is set. Otherwise it boosts brightness
     * and starts the camera after 300 ms, checking the flag and the fragment state again by then.
     * Without the camera permission the fragment pops itself off the back stack.
     */
    override fun onResume() {
        super.onResume()

        if (MainActivity.ativaTecladoBatidaManual) {
            return
        }

        applyRecognitionBrightness()
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            if (getView() != null &&
                viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            ) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!MainActivity.ativaTecladoBatidaManual && canUseCamera()) {
                        startCamera()
                    }
                }, 300)
            }
        } else {
            parentFragmentManager.popBackStack()
        }

        exibirInfoEmpresa(false)
    }

    /**
     * Shows the company name, CNPJ/CPF and address for the configured terminal, and stores the
     * address id in the view model. A terminal id of 0 shows nothing. The address chosen follows
     * the same rule as the punch: the service address if configured, otherwise the billing
     * address. Any failure shows a short toast.
     */
    private fun exibirInfoEmpresa(pRemoto: Boolean) {
        try {
            val repn = FuturaMobilePontoApplication.getRepn()
            if (repn.id != null && repn.id == 0) //Zero não válido
            {
                return
            }
            viewModel.setMRepn(repn)
            val EMPRESA_INTEGER = viewModel.mRepn.value!!.getEmpresaInteger()

            if (EMPRESA_INTEGER != null && EMPRESA_INTEGER != 0) {
                val empresa = CadastroPontoEmpresa()
                val endEmpresa = CadastroPontoEndereco()
                empresa.LoadDB(" _id = " + EMPRESA_INTEGER)

                //Mostra o nome da empresa
                val tvEmpresaRazaoSocial =
                    rootView!!.findViewById<TextView>(R.id.MainActivity_tvEmpresaRazaoSocial)
                tvEmpresaRazaoSocial.setText(empresa.razaoSocial)
                tvEmpresaRazaoSocial.setVisibility(View.VISIBLE)

                //Mostra o CNPJ/CPF da empresa
                val tvEmpresaCNPJ: TextView = rootView!!.findViewById(R.id.MainActivity_tvEmpresaCNPJ)
                tvEmpresaCNPJ.setText(empresa.cnpjCPF)
                tvEmpresaCNPJ.setVisibility(View.VISIBLE)

                //------------------------------------------------------------------
                //Mostra o Endereço de Prestação de Serviço
                val ENDERECO_PRESTACAO_SERVICO_ID: Int? =
                    viewModel.mRepn.value!!.getEndPrestacaoServicoInteger()
                if (ENDERECO_PRESTACAO_SERVICO_ID != null && ENDERECO_PRESTACAO_SERVICO_ID != 0) {
                    endEmpresa.LoadDB(" _id = " + ENDERECO_PRESTACAO_SERVICO_ID)
                    viewModel.setMEndPrestacaoServicoID(endEmpresa.getId()!!)

                    val tvEndPrestacaoServico: TextView =
                        rootView!!.findViewById(R.id.MainActivity_tvEndPrestacaoServico)
                    tvEndPrestacaoServico.setText(endEmpresa.getEnderecoCompleto())
                    tvEndPrestacaoServico.setVisibility(View.VISIBLE)
                } else {
                    //------------------------------------------------------------------
                    //Mostra o Endereço de Fatura
                    endEmpresa.LoadDB(
                        (" fk_cadastro = " + EMPRESA_INTEGER) +
                                " and tipo_endereco = " + CadastroEndereco.CadastroEnderecoTipo.FATURA.ordinal
                    )
                    viewModel.setMEndPrestacaoServicoID(endEmpresa.getId()!!)

                    val tvEndPrestacaoServico: TextView =
                        rootView!!.findViewById(R.id.MainActivity_tvEndPrestacaoServico)
                    tvEndPrestacaoServico.setText(endEmpresa.getEnderecoCompleto())
                    tvEndPrestacaoServico.setVisibility(View.VISIBLE)
                }
            }
        } catch (ex: Exception) {
            Toast.makeText(requireContext(), ex.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Cancels the hide timer, silences speech and restores brightness before releasing the camera,
     * so nothing scheduled by recognition runs while the fragment is paused.
     */
    override fun onPause() {
        // 1. Interrompe qualquer agendamento de ocultar o fragment de câmera
        handlerCamera.removeCallbacks(hideCameraRunnable)
        ishandlerCameraActive = false  // Reseta o estado da flag

        // 2. Para a fala, restaura o brilho e libera a câmera
        textToSpeech?.stop()
        restoreRecognitionBrightness()
        super.onPause()
        stopCamera()
    }

    /**
     * Setting the flag keeps the camera off on the next onStart and onResume for as long as the
     * flag stays true.
     */
    override fun onStop() {
        stopCamera()
        MainActivity.ativaTecladoBatidaManual = true
        super.onStop()

    }


    /**
     * Shuts down the speech engine and frees the loaded sounds; neither is usable after this.
     */
    override fun onDestroy() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        isTextToSpeechReady = false
        soundPool.release()
        super.onDestroy()
    }


    /**
     * Releases everything bound to the view. Clearing rootView makes canUseCamera return false for
     * any callback still pending, and the orientation lock from onCreate is removed.
     */
    override fun onDestroyView() {


        restoreRecognitionBrightness()
        // libera a câmera
        stopCamera(null)
        countDownTimer?.cancel()
        fadeAnim?.cancel()
        setBoundingBoxScannerEnabled(true)
        rootView = null

        //restaurar a orientação na view
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onDestroyView()
    }

    /**
     * Hides the fade overlay, then stops here while the manual-punch flag is set, leaving the
     * preview and overlay unassigned. Otherwise it notifies MainActivity, and the !! throws if the
     * host is not MainActivity, before looking up the preview and overlay views the camera code
     * needs.
     */
    override fun onStart() {
        super.onStart()
        val overlayView = view?.findViewById<View>(R.id.overlay_fade)
        overlayView?.visibility = View.GONE
        if (MainActivity.ativaTecladoBatidaManual) {
            return
        }

        (getActivity() as? MainActivity)!!.onStopCamera()

        previewView =
            rootView!!.findViewById<PreviewView>(R.id.preview_view)
        boundingBoxOverlay =
            rootView!!.findViewById<BoundingBoxOverlay>(R.id.bounding_box_overlay)
        boundingBoxOverlay.setWillNotDraw(false)


    }

    /**
     * A box already mapped to view coordinates plus the text the overlay draws with it.
     */
    data class Prediction(val bbox: RectF, val label: String)
}
