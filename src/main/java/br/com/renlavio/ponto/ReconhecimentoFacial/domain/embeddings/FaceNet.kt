/*
 * Computes face embedding vectors from bitmaps using a TensorFlow Lite model chosen by
 * FaceEmbeddingModelConfig.current(). A bitmap is aligned by the MediaPipe detector, turned into
 * an input buffer by the preprocessor, and run through the interpreter. The output is then checked
 * for finite values and a non-negligible norm. The interpreter is built lazily on the first
 * warm-up or embedding call, preferring the GPU delegate and falling back to the CPU after a GPU
 * failure; that failure flag lives in the companion and is shared by all instances. Work on the
 * interpreter, profile and helpers is serialized by embeddingLock, and the profile is re-read on
 * each call so a model change rebuilds resources.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.Camera2.OptimizedFacePreprocessor
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.max
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.common.TensorOperator
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer
import org.tensorflow.lite.support.tensorbuffer.TensorBufferFloat

class FaceNet private constructor(private val context: Context) : Closeable {
    private var interpreter: Interpreter? = null
    private var gpuDelegate: GpuDelegate? = null
    private var isUsingGpu = false
    private var warmUpInputBuffer: ByteBuffer? = null
    /**
     * Snapshot of the configured profile; it is replaced only by refreshModelIfNeeded, which also
     * replaces preprocessor and mpipe to match its inputSize and normalization.
     */
    private var modelProfile: FaceEmbeddingModelProfile = FaceEmbeddingModelConfig.current()
    /**
     * Guards interpreter, gpuDelegate, isUsingGpu, modelProfile, preprocessor and mpipe; warmUp,
     * getFaceEmbeddingOrNull and close take it before touching them.
     */
    private val embeddingLock = Any()
    private var preprocessor = OptimizedFacePreprocessor.getInstance(
        modelProfile.inputSize,
        modelProfile.normalization
    )
    private var mpipe = MediapipeFaceDetector.getInstance(context, modelProfile.inputSize)

    init {
        Log.i(
            "FaceNet",
            "FaceNet carregado (${modelProfile.model}). Aguardando processamento para inicializar o motor."
        )
    }

    private val embeddingDim: Int
        get() = modelProfile.embeddingDim

    val embeddingModel: Repn.RepModeloReconFacial
        get() = modelProfile.model

    /**
     * Compares only the model field, so a profile with the same model but other changed fields is
     * not picked up; caller must hold embeddingLock, and the interpreter is left null to be
     * rebuilt on demand.
     */
    private fun refreshModelIfNeeded() {
        val updatedProfile = FaceEmbeddingModelConfig.current()
        if (updatedProfile.model == modelProfile.model) return

        closeResources()
        modelProfile = updatedProfile
        preprocessor = OptimizedFacePreprocessor.getInstance(
            modelProfile.inputSize,
            modelProfile.normalization
        )
        mpipe = MediapipeFaceDetector.getInstance(context, modelProfile.inputSize)
        Log.i("FaceNet", "Modelo facial alterado para ${modelProfile.model}. Recursos recriados.")
    }

    /**
     * On the GPU path the CPU options (threads, XNNPACK) are not applied, so if delegate creation
     * throws, this call still builds the interpreter with default options. A model load failure
     * leaves interpreter null and sets the shared flag, so later builds skip the GPU.
     */
    private fun initializeInterpreter(forceCpu: Boolean = false) {
        closeResources()
        val compatList = CompatibilityList()
        val options = Interpreter.Options()

        if (!forceCpu && !gpuFailedPermanently && compatList.isDelegateSupportedOnThisDevice) {
            try {
                val delegateOptions = compatList.bestOptionsForThisDevice
                gpuDelegate = GpuDelegate(delegateOptions)
                options.addDelegate(gpuDelegate)
                isUsingGpu = true
                Log.i("FaceNet", "GPU Delegate configurado.")
            } catch (e: Exception) {
                Log.e("FaceNet", "Erro ao criar GPU Delegate: ${e.message}")
                gpuFailedPermanently = true
                isUsingGpu = false
            }
        } else {
            options.numThreads = 2
            options.setUseXNNPACK(true)
            options.setUseNNAPI(false)
            isUsingGpu = false
            Log.i("FaceNet", "Usando motor CPU (XNNPACK).")
        }

        try {
            val model = FileUtil.loadMappedFile(context, modelProfile.assetName)
            interpreter = Interpreter(model, options)
            Log.i("FaceNet", "Modelo ${modelProfile.assetName} carregado.")
        } catch (e: Exception) {
            gpuFailedPermanently = true
            Log.e("FaceNet", "Falha ao carregar modelo: ${e.message}")
        }
    }

    /**
     * When no valid embedding is produced, a zero vector of length embeddingDim is returned
     * instead of null.
     */
    suspend fun getFaceEmbedding(image: Bitmap): FloatArray = withContext(Dispatchers.Default) {
        return@withContext getFaceEmbeddingOrNull(image) ?: FloatArray(embeddingDim)
    }

    /**
     * Returns true only if the interpreter exists and a dummy inference succeeds, or if a failed
     * GPU run could be replaced by a CPU interpreter.
     */
    suspend fun warmUp(): Boolean = withContext(Dispatchers.Default) {
        synchronized(embeddingLock) {
            refreshModelIfNeeded()
            if (interpreter == null) initializeInterpreter()
            // Second attempt directly on the CPU when the first build failed and marked the GPU as
            // unusable.
            if (interpreter == null && gpuFailedPermanently) initializeInterpreter(forceCpu = true)
            val activeInterpreter = interpreter ?: return@withContext false
            val dummyInput = getWarmUpInputBuffer()
            val dummyOutput = Array(1) { FloatArray(embeddingDim) }

            return@withContext try {
                synchronized(activeInterpreter) {
                    activeInterpreter.run(dummyInput, dummyOutput)
                }
                true
            } catch (e: Exception) {
                Log.e("FaceNet", "Falha no warm-up do modelo: ${e.message}")
                // The CPU interpreter is only created here, not run, so true means it was built.
                if (isUsingGpu) {
                    gpuFailedPermanently = true
                    initializeInterpreter(forceCpu = true)
                    interpreter != null
                } else {
                    false
                }
            }
        }
    }

    /**
     * Returns null when there is no interpreter, affine alignment finds no face, preprocessing
     * fails, or the output fails isValidEmbedding.
     */
    suspend fun getFaceEmbeddingOrNull(image: Bitmap): FloatArray? = withContext(Dispatchers.Default) {
        try {
            synchronized(embeddingLock) {
                refreshModelIfNeeded()
                if (interpreter == null) initializeInterpreter()
                if (interpreter == null) return@withContext null

                val alignedImage = if (modelProfile.requiresAffineAlignment) {
                    mpipe.alignFaceAffine(image) ?: return@withContext null
                } else {
                    mpipe.alignFaceRotationOnly(image)
                }
                val inputBuffer = preprocessor.preprocessToBuffer(alignedImage) ?: return@withContext null

                val embedding = runFaceNet(inputBuffer) ?: return@withContext null
                if (!isValidEmbedding(embedding)) return@withContext null
                return@withContext embedding
            }
        } catch (e: Exception) {
            synchronized(embeddingLock) {
                if (isUsingGpu) {
                    gpuFailedPermanently = true
                    initializeInterpreter(forceCpu = true)
                }
            }
            return@withContext null
        }
    }

    /**
     * Caller holds embeddingLock; output shape is 1 x embeddingDim and only the single row is
     * returned.
     */
    private fun runFaceNet(inputs: Any): FloatArray? {
        val outputs = Array(1) { FloatArray(embeddingDim) }
        val activeInterpreter = interpreter ?: return null
        synchronized(activeInterpreter) {
            activeInterpreter.run(inputs, outputs)
        }
        return outputs[0]
    }

    private fun getWarmUpInputBuffer(): ByteBuffer {
        // Float32 RGB tensor size, for example inputSize 160 gives 160 * 160 * 3 * 4 = 307200
        // bytes.
        val requiredCapacity = modelProfile.inputSize * modelProfile.inputSize * 3 * Float.SIZE_BYTES
        val buffer = warmUpInputBuffer
        if (buffer == null || buffer.capacity() != requiredCapacity) {
            warmUpInputBuffer = ByteBuffer.allocateDirect(requiredCapacity).apply {
                order(ByteOrder.nativeOrder())
            }
        }
        // The cached buffer is zero-filled on every call and rewound so the interpreter reads from
        // position 0.
        return warmUpInputBuffer!!.apply {
            rewind()
            while (hasRemaining()) {
                putFloat(0f)
            }
            rewind()
        }
    }

    /**
     * Rejects NaN or infinite components and near-zero vectors; a squared norm below 1e-6 means a
     * norm below 0.001, which also rejects the all-zero output.
     */
    private fun isValidEmbedding(embedding: FloatArray): Boolean {
        var sumSq = 0f
        for (value in embedding) {
            if (!value.isFinite()) return false
            sumSq += value * value
        }
        // Threshold mínimo da norma ao quadrado para Float32 (1e-6).
        return sumSq >= 1.0e-6f
    }

    /**
     * Fields are cleared in finally even if close throws, so the next call always builds a fresh
     * interpreter.
     */
    private fun closeResources() {
        try {
            interpreter?.close()
            gpuDelegate?.close()
        } catch (e: Exception) {
            Log.e("FaceNet", "Erro ao liberar memória: ${e.message}")
        } finally {
            interpreter = null
            gpuDelegate = null
            isUsingGpu = false
        }
    }

    /**
     * Taking the lock keeps close from freeing the interpreter during an inference.
     */
    override fun close() = synchronized(embeddingLock) { closeResources() }

    companion object {
        private const val TAG = "FaceNet_Singleton"
        @Volatile private var cachedInstance: FaceNet? = null
        /**
         * Never reset and shared by every instance, so once set, all later interpreter builds use
         * the CPU path.
         */
        private var gpuFailedPermanently = false

        /**
         * Replaces the cached instance, closing the old one, when the configured model differs
         * from it; the application context is stored to avoid holding an activity.
         */
        fun getInstance(context: Context): FaceNet = synchronized(this) {
            val expectedModel = FaceEmbeddingModelConfig.current()
            val existing = cachedInstance
            if (existing == null || existing.embeddingModel != expectedModel.model) {
                existing?.close()
                FaceNet(context.applicationContext).also {
                    cachedInstance = it
                }
            } else {
                existing
            }
        }
    }

    /**
     * Standardizes one tensor by its own statistics: subtract the mean, divide by the population
     * standard deviation floored at 1/sqrt(N).
     */
    class StandardizeOp : TensorOperator {
        override fun apply(input: TensorBuffer?): TensorBuffer {
            if (input == null) throw IllegalArgumentException("Input TensorBuffer must not be null")
            val pixels = input.floatArray
            val numPixels = pixels.size
            var sum = 0.0
            var sumSq = 0.0
            for (p in pixels) {
                sum += p.toDouble()
            }
            val mean = (sum / numPixels).toFloat()
            for (p in pixels) {
                val diff = p - mean
                sumSq += (diff * diff).toDouble()
            }
            var std = sqrt(sumSq / numPixels).toFloat()
            // Floor avoids division by zero on uniform input, for example four equal values give
            // std 0, floored to 0.5, so every output is 0.
            val minStd = 1f / sqrt(numPixels.toFloat())
            std = max(std, minStd)
            val normalized = FloatArray(numPixels)
            for (i in pixels.indices) {
                normalized[i] = (pixels[i] - mean) / std
            }
            val output = TensorBufferFloat.createFixedSize(input.shape, DataType.FLOAT32)
            output.loadArray(normalized)
            return output
        }
    }
}
