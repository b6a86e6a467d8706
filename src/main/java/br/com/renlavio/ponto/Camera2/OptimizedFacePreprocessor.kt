/*
 * Turns camera frames and face bitmaps into input for a face-embedding model. preprocessToBuffer
 * scales a bitmap to inputSize×inputSize RGB. In STANDARDIZE mode it first evens out lighting with
 * CLAHE on very dark or very bright images. It then writes normalized floats into one direct
 * ByteBuffer owned by the instance. The other methods rotate, resize or crop frames into bitmaps,
 * reusing a caller's bitmap when its size matches. All public methods are synchronized on the
 * instance because they share scratch Mats, arrays and the output buffer, so each result is
 * overwritten by the next call. Instances are cached per parameter set in the companion object.
 */
package br.com.renlavio.ponto.Camera2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import androidx.camera.core.ImageProxy
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FacePreprocessNormalization
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Size
import org.opencv.imgproc.CLAHE
import org.opencv.imgproc.Imgproc

/**
 * The constructor is private, so instances come only from getInstance, which shares one per
 * parameter combination.
 */
class OptimizedFacePreprocessor private constructor(
    private val inputSize: Int = 160,
    private val normalization: FacePreprocessNormalization = FacePreprocessNormalization.STANDARDIZE,
    private val poolSize: Int = 3
) {

    /**
     * Scratch Mats reused across calls so native memory is not allocated per frame; they are freed
     * only by release.
     */
    private val matRGBA = Mat()
    private val matRGB = Mat()
    private var matYuv = Mat()

    private val matLAB = Mat()
    private val lChannel = Mat()
    private val channels = ArrayList<Mat>(3)
    /**
     * One CLAHE object with clip limit 2.0 and an 8×8 tile grid, reused for every image that needs
     * contrast correction.
     */
    private val clahe: CLAHE = Imgproc.createCLAHE(2.0, Size(8.0, 8.0))
    private var imageData: ByteArray? = null
    private var pixelArrayRotated: ByteArray? = null
    private val matRgbaRotated = Mat()
    private val matRotated = Mat()

    /**
     * Fixed 320×240 target used only by fastResize; every call draws into this same bitmap.
     */
    private val resizedBitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
    private val resizedCanvas = Canvas(resizedBitmap)
    private val resizePaint = Paint().apply {
        isAntiAlias = false
        isFilterBitmap = true
        isDither = false
    }

    private var yuvByteArray: ByteArray? = null
    private val matResized = Mat()

    private val meanMat = MatOfDouble()
    private val stdDevMat = MatOfDouble()

    /**
     * Holds inputSize² pixels × 3 channels × 4-byte floats, 307200 bytes for 160. Native byte
     * order lets a native model runtime read the floats directly.
     */
    private val inputBuffer: ByteBuffer = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * Float.SIZE_BYTES).apply {
        order(ByteOrder.nativeOrder())
    }

    @Synchronized
    fun preprocessToBuffer(inputBitmap: Bitmap): ByteBuffer? {
        // A recycled bitmap cannot be read, so it yields null instead of an exception.
        if (inputBitmap.isRecycled) return null

        return try {
            // Zero-fills the buffer so a failure part way through never leaves a previous face's
            // values behind.
            clearInputBuffer()

            Utils.bitmapToMat(inputBitmap, matRGBA)

            // Resizes in place to a square without keeping the aspect ratio, so non-square input
            // is stretched.
            if (matRGBA.cols() != inputSize || matRGBA.rows() != inputSize) {
                Imgproc.resize(matRGBA, matRGBA, Size(inputSize.toDouble(), inputSize.toDouble()))
            }

            // Dropping alpha makes the pixel count match the 3-channel layout the buffer was sized
            // for.
            Imgproc.cvtColor(matRGBA, matRGB, Imgproc.COLOR_RGBA2RGB)

            if (normalization == FacePreprocessNormalization.STANDARDIZE) {

                // Converte para LAB e aplica CLAHE seletivo
                Imgproc.cvtColor(matRGB, matLAB, Imgproc.COLOR_RGB2Lab)
                Core.extractChannel(matLAB, lChannel, 0)

                // Luminância média
                val meanL = Core.mean(lChannel).`val`[0]

                // In 8-bit Lab, OpenCV scales L to 0..255, so these thresholds are on that scale.
                // Only images whose average luminance falls outside 45..200 get CLAHE; normally
                // lit faces go to normalization unchanged.
                if (meanL < 45 || meanL > 200) {
                    clahe.apply(lChannel, lChannel)
                    // Puts the equalized L back and converts to RGB, overwriting matRGB so
                    // normalization sees the corrected image.
                    Core.insertChannel(lChannel, matLAB, 0)
                    Imgproc.cvtColor(matLAB, matRGB, Imgproc.COLOR_Lab2RGB)
                }
            }

            // Normalização final
            when (normalization) {
                FacePreprocessNormalization.STANDARDIZE -> standardizeAndFillBuffer(matRGB)
                FacePreprocessNormalization.INSIGHTFACE_127_5 -> insightFaceAndFillBuffer(matRGB)
            }

            // The same buffer object is returned every call, with its position left after the last
            // float written.
            inputBuffer

        } catch (e: Exception) {
            Log.e("FaceNet", "Erro no buffer: ${e.message}")
            clearInputBuffer()
            null

        } finally {
            channels.forEach { it.release() }
            channels.clear()
        }
    }

    /**
     * Only zero-fills the output buffer, which touches its memory once before the first real
     * frame.
     */
    @Synchronized
    fun warmUp(): Boolean {
        return try {
            clearInputBuffer()
            true
        } catch (e: Exception) {
            Log.e("FaceNet", "Erro no warm-up do preprocessador: ${e.message}")
            false
        }
    }

    /**
     * Writes zeros over the whole capacity, then rewinds so the next writer starts at position 0.
     */
    private fun clearInputBuffer() {
        inputBuffer.rewind()
        while (inputBuffer.hasRemaining()) {
            inputBuffer.putFloat(0f)
        }
        inputBuffer.rewind()
    }

    private fun standardizeAndFillBuffer(matrix: Mat) {
        inputBuffer.rewind()

        // ================= fastPerImageStandardization =================
        Core.meanStdDev(matrix.reshape(1), meanMat, stdDevMat)

        val mean = meanMat.get(0, 0)[0].toFloat()
        var std = stdDevMat.get(0, 0)[0].toFloat()

        val n = matrix.rows() * matrix.cols() * matrix.channels()
        // Lower bound on std keeps the division finite on a flat image. For 160×160×3, n = 76800
        // and minStd ≈ 1/277.1 ≈ 0.0036.
        val minStd = 1.0f / sqrt(n.toDouble()).toFloat()
        if (std < minStd) std = minStd
        // ==============================================================

        val totalSize = matrix.rows() * matrix.cols() * matrix.channels()
        val data = getImageData(totalSize)
        // Copies every byte of the Mat into data, which getImageData sized to exactly
        // rows×cols×channels.
        matrix.get(0, 0, data)

        for (i in 0 until totalSize) {
            // Masking with 0xFF turns the signed Kotlin byte into 0..255; byte −1 becomes 255, not
            // −1.
            val pixel = (data[i].toInt() and 0xFF).toFloat()
            inputBuffer.putFloat((pixel - mean) / std)
        }
    }

    private fun insightFaceAndFillBuffer(matrix: Mat) {
        inputBuffer.rewind()

        val totalSize = matrix.rows() * matrix.cols() * matrix.channels()
        val data = getImageData(totalSize)
        matrix.get(0, 0, data)

        for (i in 0 until totalSize) {
            val pixel = (data[i].toInt() and 0xFF).toFloat()
            // Maps 0..255 linearly onto −1..1: 0 → −1, 127.5 → 0, 255 → 1.
            inputBuffer.putFloat((pixel - 127.5f) / 127.5f)
        }
    }

    /**
     * Reuses the cached array when its length matches; otherwise it allocates a new one and keeps
     * it for later calls.
     */
    private fun getImageData(totalSize: Int): ByteArray {
        return imageData?.let {
            if (it.size == totalSize) it else ByteArray(totalSize).also { imageData = it }
        } ?: ByteArray(totalSize).also { imageData = it }
    }

    /**
     * Reads plane 0 as packed 4-byte RGBA pixels of width×height, rotates them upright and writes
     * the result into a bitmap.
     */
    @Synchronized
    fun rotateImageProxyToBitmap(imageProxy: ImageProxy, outBitmap: Bitmap?): Bitmap? {
        return try {
            val yBuffer = imageProxy.planes[0].buffer
            val ySize = yBuffer.remaining()
            // The byte array is kept between frames and reallocated only when the plane size
            // changes.
            pixelArrayRotated = pixelArrayRotated?.let { if (it.size == ySize) it else ByteArray(ySize) } ?: ByteArray(ySize)
            yBuffer.get(pixelArrayRotated!!)

            // create reallocates only on a size change. Rows are height and columns width, because
            // the frame is not yet rotated.
            if (matRgbaRotated.cols() != imageProxy.width || matRgbaRotated.rows() != imageProxy.height) {
                matRgbaRotated.create(imageProxy.height, imageProxy.width, CvType.CV_8UC4)
            }
            matRgbaRotated.put(0, 0, pixelArrayRotated!!)
            // rotationDegrees says how far the frame must turn to be upright. Any value other than
            // 90, 180 or 270 copies it as is.
            when (imageProxy.imageInfo.rotationDegrees) {
                90 -> Core.rotate(matRgbaRotated, matRotated, Core.ROTATE_90_CLOCKWISE)
                180 -> Core.rotate(matRgbaRotated, matRotated, Core.ROTATE_180)
                270 -> Core.rotate(matRgbaRotated, matRotated, Core.ROTATE_90_COUNTERCLOCKWISE)
                else -> matRgbaRotated.copyTo(matRotated)
            }

            val width = matRotated.cols()
            val height = matRotated.rows()

            // The caller's bitmap is reused only if it is still valid and already has the rotated
            // size. Otherwise it is recycled, so the caller must stop using it and take the
            // returned one.
            val reuseBitmap = if (outBitmap != null &&
                !outBitmap.isRecycled &&
                outBitmap.width == width &&
                outBitmap.height == height
            ) {
                outBitmap
            } else {
                outBitmap?.recycle() // Liberar memória do antigo
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }

            Utils.matToBitmap(matRotated, reuseBitmap)
            reuseBitmap

        } catch (e: Exception) {
            Log.e("CAMERA_ROTATION", "Erro: ${e.message}")
            null
        }
    }

    /**
     * Stretches the whole bitmap into the fixed 320×240 bitmap, ignoring aspect ratio. The
     * returned bitmap is shared, changes on the next call and is recycled by release.
     */
    @Synchronized
    fun fastResize(fullBitmap: Bitmap): Bitmap {
        val srcRect = Rect(0, 0, fullBitmap.width, fullBitmap.height)
        val dstRect = Rect(0, 0, resizedBitmap.width, resizedBitmap.height)
        resizedCanvas.drawBitmap(fullBitmap, srcRect, dstRect, resizePaint)
        return resizedBitmap
    }

    /**
     * Same decoding and rotation as rotateImageProxyToBitmap, followed by a downscale to
     * targetWidth.
     */
    @Synchronized
    fun rotateAndResizeImageProxy(
        imageProxy: ImageProxy,
        outBitmap: Bitmap?,
        targetWidth: Int = 320
    ): Bitmap? {
        return try {
            val yBuffer = imageProxy.planes[0].buffer
            val ySize = yBuffer.remaining()
            pixelArrayRotated = pixelArrayRotated?.let {
                if (it.size == ySize) it else ByteArray(ySize)
            } ?: ByteArray(ySize)

            yBuffer.get(pixelArrayRotated!!)

            if (matRgbaRotated.cols() != imageProxy.width ||
                matRgbaRotated.rows() != imageProxy.height) {
                matRgbaRotated.create(imageProxy.height, imageProxy.width, CvType.CV_8UC4)
            }
            matRgbaRotated.put(0, 0, pixelArrayRotated!!)

            when (imageProxy.imageInfo.rotationDegrees) {
                90 -> Core.rotate(matRgbaRotated, matRotated, Core.ROTATE_90_CLOCKWISE)
                180 -> Core.rotate(matRgbaRotated, matRotated, Core.ROTATE_180)
                270 -> Core.rotate(matRgbaRotated, matRotated, Core.ROTATE_90_COUNTERCLOCKWISE)
                else -> matRgbaRotated.copyTo(matRotated)
            }

            // Height follows the rotated aspect ratio. A 640×480 frame rotated 90° is 480 wide and
            // 640 tall, so the ratio is 1.333 and a width of 320 gives 426 after truncation.
            val aspectRatio = matRotated.rows().toDouble() / matRotated.cols()
            val targetHeight = (aspectRatio * targetWidth).toInt()

            // Nearest-neighbour is the cheapest interpolation; it picks source pixels without
            // blending.
            Imgproc.resize(
                matRotated,
                matResized,
                Size(targetWidth.toDouble(), targetHeight.toDouble()),
                0.0,
                0.0,
                Imgproc.INTER_NEAREST
            )

            val reuseBitmap = if (outBitmap != null &&
                !outBitmap.isRecycled &&
                outBitmap.width == targetWidth &&
                outBitmap.height == targetHeight
            ) {
                outBitmap
            } else {
                // Reciclar bitmap antigo se disponível
                outBitmap?.recycle()
                Bitmap.createBitmap(
                    targetWidth,
                    targetHeight,
                    Bitmap.Config.ARGB_8888
                )
            }

            Utils.matToBitmap(matResized, reuseBitmap)
            reuseBitmap

        } catch (e: Exception) {
            Log.e("CAMERA_PROCESS", "Erro: ${e.message}")
            null
        }
    }

    /**
     * Builds an NV21 byte layout from the frame: the Y plane followed by plane 2 as interleaved
     * chroma. OpenCV then converts, rotates and downscales it.
     */
    @Synchronized
    fun rotateAndResizeImageProxyYUV(
        imageProxy: ImageProxy,
        outBitmap: Bitmap?,
        targetWidth: Int = 320
    ): Bitmap? {
        return try {
            // 1. Obter dimensões do frame original
            val width = imageProxy.width
            val height = imageProxy.height

            // 2. Calcular tamanhos do plano Y (luminância) e da crominância
            val ySize = width * height
            // NV21 chroma is half the size of Y. At 640×480: ySize 307200, uvSize 153600, total
            // 460800.
            val uvSize = ySize / 2
            val totalSize = ySize + uvSize

            // 3. Reutilizar array de bytes se possível
            yuvByteArray = yuvByteArray?.let { if (it.size == totalSize) it else ByteArray(totalSize) }
                ?: ByteArray(totalSize)

            // 4. Copiar dados YUV para o array
            val yBuffer = imageProxy.planes[0].buffer
            val vBuffer = imageProxy.planes[2].buffer

            yBuffer.get(yuvByteArray!!, 0, ySize)
            // Copies at most uvSize bytes from plane 2. Bytes it does not fill keep what the array
            // already held, zeros when freshly allocated.
            vBuffer.get(yuvByteArray!!, ySize, minOf(vBuffer.remaining(), uvSize))

            // 5. Criar Mat YUV se necessário
            if (matYuv.rows() != height + height / 2 || matYuv.cols() != width) {
                // NV21 for OpenCV is a single-channel Mat of height × 1.5 rows, for example
                // 720×640 for a 640×480 frame.
                matYuv.create(height + height / 2, width, CvType.CV_8UC1)
            }
            matYuv.put(0, 0, yuvByteArray!!)

            // 6. Converter YUV (NV21) para RGBA
            Imgproc.cvtColor(matYuv, matRGBA, Imgproc.COLOR_YUV2RGBA_NV21)

            // 7. Rotação conforme necessário
            when (imageProxy.imageInfo.rotationDegrees) {
                // matRGBA is also used by preprocessToBuffer; synchronization keeps the two from
                // running at once on one instance.
                90 -> Core.rotate(matRGBA, matRotated, Core.ROTATE_90_CLOCKWISE)
                180 -> Core.rotate(matRGBA, matRotated, Core.ROTATE_180)
                270 -> Core.rotate(matRGBA, matRotated, Core.ROTATE_90_COUNTERCLOCKWISE)
                else -> matRGBA.copyTo(matRotated)
            }

            // 8. Calcular dimensões finais
            val aspectRatio = matRotated.rows().toDouble() / matRotated.cols()
            val targetHeight = (aspectRatio * targetWidth).toInt()

            // 9. Redimensionar diretamente para o alvo
            Imgproc.resize(
                matRotated,
                matResized,
                Size(targetWidth.toDouble(), targetHeight.toDouble()),
                0.0,
                0.0,
                Imgproc.INTER_NEAREST
            )

            // 10. Gerenciar bitmap de saída
            val reuseBitmap = if (outBitmap != null &&
                !outBitmap.isRecycled &&
                outBitmap.width == targetWidth &&
                outBitmap.height == targetHeight
            ) {
                outBitmap
            } else {
                outBitmap?.recycle()
                Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            }

            // 11. Converter Mat para Bitmap
            Utils.matToBitmap(matResized, reuseBitmap)
            reuseBitmap

        } catch (e: Exception) {
            Log.e("CAMERA_PROCESS", "Erro no processamento YUV: ${e.message}")
            null
        }
    }

    /**
     * Copies the boundingBox region of inFrame into a bitmap of exactly the box size, reusing the
     * holder when possible.
     */
    @Synchronized
    fun cropToExistingBitmap(
        inFrame: Bitmap,
        boundingBox: Rect,
        currentCroppedHolder: Bitmap?
    ): Bitmap {
        val cropWidth = boundingBox.width()
        val cropHeight = boundingBox.height()

        // Se o holder for nulo, não tiver o tamanho exato, ou for reciclado: recriar
        val croppedBitmap = if (
            currentCroppedHolder == null ||
            currentCroppedHolder.isRecycled ||
            currentCroppedHolder.width != cropWidth ||
            currentCroppedHolder.height != cropHeight
        ) {
            // A holder that does not match is recycled here, so the caller must keep only the
            // returned bitmap.
            currentCroppedHolder?.recycle() // Limpa se necessário
            Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888)
        } else {
            currentCroppedHolder
        }

        try {
            val canvas = Canvas(croppedBitmap)
            // The source is clamped to the frame, but the destination stays box-sized. For a box
            // from −10 to 90, pixels 0..90 are stretched across 100 columns.
            val srcRect = Rect(
                boundingBox.left.coerceAtLeast(0),
                boundingBox.top.coerceAtLeast(0),
                boundingBox.right.coerceAtMost(inFrame.width),
                boundingBox.bottom.coerceAtMost(inFrame.height)
            )
            val dstRect = Rect(0, 0, croppedBitmap.width, croppedBitmap.height)
            canvas.drawBitmap(inFrame, srcRect, dstRect, Paint(Paint.FILTER_BITMAP_FLAG))
        } catch (e: Exception) {
            // Errors are only logged; the bitmap is still returned with whatever it held before
            // drawing.
            Log.e("CROP_ERROR", "Erro: ${e.message}")
        }

        return croppedBitmap
    }

    /**
     * Frees native Mats and recycles the shared 320×240 bitmap. It does not remove the instance
     * from the cache; releaseAll releases every cached instance and clears the map.
     */
    @Synchronized
    fun release() {
        matRGBA.release()
        matRGB.release()
        matLAB.release()
        matYuv.release()
        lChannel.release()
        matRotated.release()
        matRgbaRotated.release()
        channels.forEach { it.release() }
        channels.clear()
        clahe.collectGarbage()
        matResized.release()
        resizedBitmap.recycle()
        meanMat.release()
        stdDevMat.release()
    }

    companion object {
        /**
         * Cache of instances keyed by their constructor arguments, guarded by synchronizing on the
         * companion object.
         */
        private val INSTANCES = HashMap<String, OptimizedFacePreprocessor>()

        fun getInstance(
            inputSize: Int = 160,
            normalization: FacePreprocessNormalization = FacePreprocessNormalization.STANDARDIZE,
            poolSize: Int = 3
        ): OptimizedFacePreprocessor = synchronized(this) {
            // The defaults give the key "160:STANDARDIZE:3"; any differing argument creates and
            // keeps a separate instance.
            val key = "$inputSize:${normalization.name}:$poolSize"
            INSTANCES.getOrPut(key) {
                OptimizedFacePreprocessor(
                    inputSize = inputSize,
                    normalization = normalization,
                    poolSize = poolSize
                )
            }
        }

        /**
         * Releases every cached instance and empties the map, so later getInstance calls build
         * fresh ones.
         */
        fun releaseAll() = synchronized(this) {
            for (preprocessor in INSTANCES.values) {
                preprocessor.release()
            }
            INSTANCES.clear()
        }
    }

}
