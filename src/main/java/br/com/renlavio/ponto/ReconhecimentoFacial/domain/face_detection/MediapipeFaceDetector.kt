/*
 * Detects faces with MediaPipe, crops them into square bitmaps, and aligns them to a fixed
 * five-point template sized by faceNetSize. The MediaPipe detector and landmarker are built
 * lazily: GPU first, then CPU if that throws. Every detect call goes through that engine's own
 * lock. Crop and alignment helpers draw into shared reusable bitmaps and OpenCV Mats that the next
 * call overwrites, so a caller that keeps a result needs a copy, which cropFaceToStableBitmap
 * makes. Instances are cached per faceNetSize in the companion object. close releases the native
 * buffers and removes the instance from that cache.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.util.Log

import androidx.exifinterface.media.ExifInterface

import br.com.renlavio.ponto.ReconhecimentoFacial.domain.AppException
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ErrorCode
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceEmbeddingModelConfig

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.opencv.android.Utils
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

import java.io.Closeable

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The constructor is private, so instances come only from getInstance. faceNetSize is the side, in
 * pixels, of the square crops and aligned faces produced here.
 */
class MediapipeFaceDetector private constructor(
    private val context: Context,
    internal val faceNetSize: Int
) : Closeable {

    /**
     * Loaded as an app asset by both detector option sets below.
     */
    private val modelName = "blaze_face_short_range.tflite"

    // ⚙️ Face Detector
    private val faceDetectorOptionsGPU: FaceDetector.FaceDetectorOptions by lazy {
        // RunningMode.IMAGE means each detect call takes one standalone image and returns its
        // detections synchronously.
        FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath(modelName)
                    .setDelegate(Delegate.GPU)
                    .build()
            )
            .setRunningMode(RunningMode.IMAGE)
            .build()
    }

    /**
     * Used only when creating the detector with the GPU delegate throws.
     */
    private val faceDetectorOptionsCPU: FaceDetector.FaceDetectorOptions by lazy {
        FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath(modelName)
                    .setDelegate(Delegate.CPU)
                    .build()
            )
            .setRunningMode(RunningMode.IMAGE)
            .build()
    }

    /**
     * Serializes every call on the shared faceDetector; each method here wraps detect in
     * synchronized(detectorLock).
     */
    internal val detectorLock = Any()

    /**
     * Built on first access. Any Exception from the GPU attempt falls back to CPU, and a CPU
     * failure propagates to the caller; warmUp catches it and returns false.
     */
    internal val faceDetector: FaceDetector by lazy {
        try {
            FaceDetector.createFromOptions(context, faceDetectorOptionsGPU)
        } catch (e: Exception) {
            FaceDetector.createFromOptions(context, faceDetectorOptionsCPU)
        }
    }

    // ⚙️ Face Landmarker
    private val faceLandmarkerOptionsGPU: FaceLandmarker.FaceLandmarkerOptions by lazy {
        // setNumFaces(1) limits results to one face's landmark list. Blendshapes and
        // transformation matrices are switched off, so only landmarks come back.
        FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath("face_landmarker.task")
                    .setDelegate(Delegate.GPU)
                    .build()
            )
            .setOutputFaceBlendshapes(false)
            .setOutputFacialTransformationMatrixes(false)
            .setNumFaces(1)
            .build()
    }

    private val faceLandmarkerOptionsCPU: FaceLandmarker.FaceLandmarkerOptions by lazy {
        FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath("face_landmarker.task")
                    .setDelegate(Delegate.CPU)
                    .build()
            )
            .setOutputFaceBlendshapes(false)
            .setOutputFacialTransformationMatrixes(false)
            .setNumFaces(1)
            .build()
    }

    /**
     * Serializes every use of faceLandmarker, the same way detectorLock guards faceDetector.
     */
    internal val landmarkerLock = Any()

    /**
     * Lazy creation with the same GPU-then-CPU fallback as faceDetector; the fallback is logged
     * with the GPU error message.
     */
    internal val faceLandmarker: FaceLandmarker by lazy {
        try {
            FaceLandmarker.createFromOptions(
                context,
                faceLandmarkerOptionsGPU
            ).also { Log.d("MEDIAPIPE", "FaceLandmarker rodando na GPU ✅") }
        } catch (e: Exception) {
            Log.w("MEDIAPIPE", "GPU indisponível, usando CPU: ${e.message}")
            FaceLandmarker.createFromOptions(context, faceLandmarkerOptionsCPU)
        }
    }

    /**
     * Obtém os landmarks faciais de um bitmap.
     *
     * Esta função injeta a imagem (bitmap) em [BitmapImageBuilder] e a usa em
     * [FaceLandmarker] para recuperar [FaceLandmarkerResult]s de forma assíncrona.
     */
    suspend fun getLandMarksFace(image: Bitmap): Result<FaceLandmarkerResult> = withContext(Dispatchers.Default) {

        // Runs on Dispatchers.Default. Only success is ever built here, so an exception from
        // detect leaves the coroutine as a thrown exception rather than a Result.failure.
        val bitmapImage = BitmapImageBuilder(image).build()
        val result = synchronized(landmarkerLock) {
            faceLandmarker.detect(bitmapImage)
        }

        Result.success(result)
    }

    /**
     * Forces lazy creation of both engines under their locks, so the first real frame does not pay
     * for model loading. Returns false if either creation throws.
     */
    fun warmUp(): Boolean = try {
        synchronized(detectorLock) { faceDetector }
        synchronized(landmarkerLock) { faceLandmarker }
        true
    } catch (e: Exception) {
        Log.e("MEDIAPIPE", "Falha no warm-up do MediaPipe: ${e.message}")
        false
    }

    /**
     * Each release sits in its own runCatching, so one failure does not skip the rest. Recycled
     * bitmaps are not recycled twice.
     */
    override fun close() {
        runCatching { faceDetector.close() }
        runCatching { faceLandmarker.close() }
        runCatching { affineInputMat.release() }
        runCatching { affineOutputMat.release() }
        runCatching { srcLandmarkMat.release() }
        runCatching { dstLandmarkMat.release() }
        runCatching { affineInliers.release() }
        runCatching { if (!reusableFirstFaceBitmap.isRecycled) reusableFirstFaceBitmap.recycle() }
        runCatching { if (!reusableLandmarkFaceBitmap.isRecycled) reusableLandmarkFaceBitmap.recycle() }
        runCatching { if (!reusableOutputBitmap.isRecycled) reusableOutputBitmap.recycle() }
        runCatching { if (!reusableAlignedBitmap.isRecycled) reusableAlignedBitmap.recycle() }
        // Locks the companion object, the same monitor getInstance and destroyInstance use, so
        // removing from the cache cannot interleave with a lookup.
        synchronized(MediapipeFaceDetector) {
            instances.remove(faceNetSize)
        }
    }

    /**
     * Decodes an image from a content URI and applies its EXIF rotation. Fails with MULTIPLE_FACES
     * or NO_FACE unless exactly one face is found, then returns a new bitmap of a square region
     * 1.25 times the face box. It never uses the reusable buffers, so the result belongs to the
     * caller.
     */
    suspend fun getCroppedFace(imageUri: Uri): Result<Bitmap> = withContext(Dispatchers.Default) {
        // Abre o input stream da imagem
        val inputStream = context.contentResolver.openInputStream(imageUri)
        // The URI is opened twice because decodeStream consumes the stream; EXIF is read from a
        // fresh stream below. A null stream from the resolver becomes FACE_DETECTOR_FAILURE.
        val image = if (inputStream != null) {
            val image = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            // decodeStream returns null for data it cannot decode, which becomes
            // FACE_DETECTOR_FAILURE.
            image ?: return@withContext Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))
        } else {
            return@withContext Result.failure(
                AppException(
                    ErrorCode.FACE_DETECTOR_FAILURE
                )
            )
        }

        // Corrige a orientação com base no EXIF
        val imageRotated = run {
            // A second, independent stream just for the EXIF header; use closes it after
            // ExifInterface reads it.
            val exifInputStream = context.contentResolver.openInputStream(imageUri)
            if (exifInputStream == null) {
                return@withContext Result.failure(
                    AppException(
                        ErrorCode.FACE_DETECTOR_FAILURE
                    )
                )
            }
            val exif = exifInputStream.use { ExifInterface(it) }

            // Only the 90, 180 and 270 degree tags are handled. Undefined, normal, flipped and
            // transposed orientations leave the decoded image as it is.
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(image, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(image, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(image, 270f)
                else -> image
            }
        }

        // Detect faces with mediapipe model
        val detections = synchronized(detectorLock) {
            // Detection runs on the rotated bitmap, so the box coordinates match the bitmap that
            // is cropped afterwards.
            faceDetector.detect(BitmapImageBuilder(imageRotated).build()).detections()
        }

        // Enrollment-style input must contain exactly one face: more than one gives
        // MULTIPLE_FACES, none gives NO_FACE.
        if (detections.size > 1) return@withContext Result.failure(
            AppException(
                ErrorCode.MULTIPLE_FACES
            )
        )
        if (detections.size == 0) return@withContext Result.failure(
            AppException(
                ErrorCode.NO_FACE
            )
        )

        // Arredonda o boundingBox para pixels inteiros
        val bbRect = detections[0].boundingBox()
        // Recorta o rosto e retorna como Result.success
        val faceRect = Rect()
        // roundOut floors left and top and ceils right and bottom, so the integer rect fully
        // encloses the float box.
        bbRect.roundOut(faceRect)
        // Example: a 100x120 box centred at (200,150) in a 640x480 image becomes a 150x150 square
        // from (125,75) to (275,225).
        val safeRect = toSafeSquareRect(imageRotated, faceRect)

        // A second bounds check on the square; createBitmap would throw if the region fell outside
        // the image.
        if (safeRect == null || !validateRect(imageRotated, safeRect))
            return@withContext Result.failure(
                AppException(
                    ErrorCode.FACE_DETECTOR_FAILURE
                )
            )

        return@withContext Result.success(
            Bitmap.createBitmap(
                imageRotated,
                safeRect.left,
                safeRect.top,
                safeRect.width(),
                safeRect.height()
            )
        )
    }

    // ── Bitmaps reutilizáveis ─────────────────────────────────────────
    internal var reusableFirstFaceBitmap = Bitmap.createBitmap(
        faceNetSize, faceNetSize, Bitmap.Config.ARGB_8888
    )

    /**
     * Guards the two reusable crop bitmaps, both when they are swapped for new ones and while they
     * are drawn into.
     */
    private val cropLock = Any()
    /**
     * The landmark crop is never smaller than 256 px. For example, faceNetSize 112 gives 256 and
     * faceNetSize 320 gives 320.
     */
    private val landmarkCropSize: Int = if (faceNetSize >= 256) faceNetSize else 256
    /**
     * Target of the landmark-sized crop that cropFaceToStableBitmap copies out; recreated whenever
     * it is recycled or has the wrong size.
     */
    private var reusableLandmarkFaceBitmap = Bitmap.createBitmap(
        landmarkCropSize,
        landmarkCropSize,
        Bitmap.Config.ARGB_8888
    )

    // ── Cache de Matrix para a rotação ────────────────────────────────
    private val rotationMatrix = Matrix()
    /**
     * Output of alignFaceRotationOnly. It takes the input's size rather than faceNetSize, so it is
     * recreated whenever the input dimensions change.
     */
    private var reusableOutputBitmap = Bitmap.createBitmap(
        faceNetSize, faceNetSize, Bitmap.Config.ARGB_8888
    )
    /**
     * Output of alignFaceAffine, always faceNetSize square.
     */
    private var reusableAlignedBitmap = Bitmap.createBitmap(
        faceNetSize, faceNetSize, Bitmap.Config.ARGB_8888
    )
    /**
     * The input and output Mats are reused by every alignFaceAffine call and freed only in close.
     */
    private val affineInputMat = Mat()
    private val affineOutputMat = Mat()
    /**
     * Five rows of two-channel floats, one (x,y) pair per row; filled from srcLandmarkBuffer on
     * each alignment.
     */
    private val srcLandmarkMat = Mat(5, 1, CvType.CV_32FC2)
    /**
     * Target positions of the five points: the template values are written for a 112 px face and
     * scaled in init.
     */
    private val dstLandmarkBuffer: FloatArray
    private val dstLandmarkMat: Mat
    /**
     * Per-point mask written by estimateAffinePartial2D and read by countAffineInliers.
     */
    private val affineInliers = Mat()
    /**
     * Ten floats holding five interleaved (x,y) points, in the same order as dstLandmarkBuffer.
     */
    private val srcLandmarkBuffer = FloatArray(10)
    private val affineOutputSize: Size
    /**
     * Fill for output pixels that map outside the source. It has four channels to match the RGBA
     * Mat from bitmapToMat; alpha 255 makes it opaque black.
     */
    private val affineBorder = Scalar(0.0, 0.0, 0.0, 255.0)

    /**
     * Runs after the property initializers declared above it and before fastPaint below, in
     * declaration order.
     */
    init {
        // Int divided by 112f gives a float ratio. Example: faceNetSize 160 gives about 1.4286, so
        // the first point (38.2946, 51.6963) becomes about (54.71, 73.85).
        val scale = faceNetSize / 112f
        dstLandmarkBuffer = floatArrayOf(
            38.2946f * scale, 51.6963f * scale,
            73.5318f * scale, 51.5014f * scale,
            56.0252f * scale, 71.7366f * scale,
            41.5493f * scale, 92.3655f * scale,
            70.7299f * scale, 92.2041f * scale
        )
        // Writing at (0,0) fills all five rows from the ten-float array in row order.
        dstLandmarkMat = Mat(5, 1, CvType.CV_32FC2).apply {
            put(0, 0, dstLandmarkBuffer)
        }
        affineOutputSize = Size(faceNetSize.toDouble(), faceNetSize.toDouble())
    }

    /**
     * Filtering gives bilinear sampling when a crop is scaled into a buffer of a different size;
     * anti-aliasing only affects edges of drawn shapes, so it is off.
     */
    private val fastPaint = Paint().apply {
        isAntiAlias = false
        isFilterBitmap = true
        isDither = true
    }

    /**
     * Returns every detected face box clamped to the frame and largest area first. Boxes are not
     * squared, and boxes that clamp to nothing are dropped.
     */
    suspend fun detectFaceRects(frameBitmap: Bitmap): List<Rect> =
        withContext(Dispatchers.Default) {
            val mpImage = BitmapImageBuilder(frameBitmap).build()
            val detections = synchronized(detectorLock) { faceDetector.detect(mpImage).detections() }
            detections.mapNotNull { detection ->
                val rect = Rect()
                detection.boundingBox().roundOut(rect)
                toSafeRect(frameBitmap, rect)
            }.sortedByDescending { it.width() * it.height() }
        }

    /**
     * Crops at faceNetSize into reusableFirstFaceBitmap. The returned bitmap is overwritten by the
     * next call that uses this buffer, getFirstCroppedFace included.
     */
    fun cropFaceToReusableBitmap(frameBitmap: Bitmap, srcRect: Rect): Pair<Bitmap, Rect>? {
        return cropFaceToReusableBitmap(
            frameBitmap = frameBitmap,
            srcRect = srcRect,
            targetSize = faceNetSize,
            useLandmarkBuffer = false
        )
    }

    /**
     * The inner call locks cropLock again; JVM monitors are reentrant, and holding the lock across
     * draw and copy stops another crop from overwriting the buffer before it is copied.
     */
    fun cropFaceToStableBitmap(frameBitmap: Bitmap, srcRect: Rect): Pair<Bitmap, Rect>? {
        synchronized(cropLock) {
            val crop = cropFaceToReusableBitmap(
                frameBitmap = frameBitmap,
                srcRect = srcRect,
                targetSize = landmarkCropSize,
                useLandmarkBuffer = true
            ) ?: return null

            val bitmap = crop.first
            if (bitmap.isRecycled) return null

            // The copy is immutable and independent of the shared buffer, so the caller may keep
            // it. A null config falls back to ARGB_8888.
            val immutable = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)

            return Pair(immutable, crop.second)
        }
    }

    /**
     * Squares the source rect, picks one of the two shared buffers, and recreates it if recycled
     * or sized differently from targetSize. It then scales the square region to fill the whole
     * buffer and returns the buffer with that region in frame coordinates. Any drawing exception
     * yields null.
     */
    private fun cropFaceToReusableBitmap(
        frameBitmap: Bitmap,
        srcRect: Rect,
        targetSize: Int,
        useLandmarkBuffer: Boolean
    ): Pair<Bitmap, Rect>? {
        synchronized(cropLock) {
            val safeRect = toSafeSquareRect(frameBitmap, srcRect) ?: return null
            return try {
                val bitmap = if (useLandmarkBuffer) {
                    if (reusableLandmarkFaceBitmap.isRecycled ||
                        reusableLandmarkFaceBitmap.width != targetSize ||
                        reusableLandmarkFaceBitmap.height != targetSize
                    ) {
                        if (!reusableLandmarkFaceBitmap.isRecycled) reusableLandmarkFaceBitmap.recycle()
                        reusableLandmarkFaceBitmap = Bitmap.createBitmap(
                            targetSize,
                            targetSize,
                            Bitmap.Config.ARGB_8888
                        )
                    }
                    Canvas(reusableLandmarkFaceBitmap).apply {
                        val dst = Rect(0, 0, targetSize, targetSize)
                        // Clearing to black first means pixels with alpha in the source do not
                        // blend with the previous frame's content.
                        drawColor(android.graphics.Color.BLACK)
                        drawBitmap(frameBitmap, safeRect, dst, fastPaint)
                    }
                    reusableLandmarkFaceBitmap
                } else {
                    if (reusableFirstFaceBitmap.isRecycled ||
                        reusableFirstFaceBitmap.width != targetSize ||
                        reusableFirstFaceBitmap.height != targetSize
                    ) {
                        if (!reusableFirstFaceBitmap.isRecycled) reusableFirstFaceBitmap.recycle()
                        reusableFirstFaceBitmap = Bitmap.createBitmap(
                            targetSize,
                            targetSize,
                            Bitmap.Config.ARGB_8888
                        )
                    }
                    Canvas(reusableFirstFaceBitmap).apply {
                        val dst = Rect(0, 0, targetSize, targetSize)
                        drawColor(android.graphics.Color.BLACK)
                        drawBitmap(frameBitmap, safeRect, dst, fastPaint)
                    }
                    reusableFirstFaceBitmap
                }
                Pair(bitmap, safeRect)
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Clamps each edge to the frame independently. A rect lying fully outside, such as right ≤ 0,
     * ends with zero or negative width and yields null.
     */
    private fun toSafeRect(frameBitmap: Bitmap, rect: Rect): Rect? {
        val safeRect = Rect(
            rect.left.coerceAtLeast(0),
            rect.top.coerceAtLeast(0),
            rect.right.coerceAtMost(frameBitmap.width),
            rect.bottom.coerceAtMost(frameBitmap.height)
        )

        return if (safeRect.width() > 0 && safeRect.height() > 0) safeRect else null
    }

    /**
     * Makes a square whose side is scale times the longer side of the clamped rect, centred on it,
     * and shifts it back inside the frame when it overhangs. If the frame is still too small, it
     * shrinks to the shorter side. Example: frame 640x480 and rect (500,300,620,460) give side 200
     * and centre (560,380). That yields (460,280,660,480), which is shifted left to
     * (440,280,640,480).
     */
    private fun toSafeSquareRect(
        frameBitmap: Bitmap,
        srcRect: Rect,
        scale: Float = 1.25f
    ): Rect? {
        val baseRect = toSafeRect(frameBitmap, srcRect) ?: return null

        val centerX = baseRect.exactCenterX()
        val centerY = baseRect.exactCenterY()
        val desiredSize = (max(baseRect.width(), baseRect.height()) * scale)
            .toInt()
            .coerceAtLeast(1)

        val half = desiredSize / 2f
        // toInt truncates toward zero, so a centre minus half of, say, -0.4 becomes 0.
        var left = (centerX - half).toInt()
        var top = (centerY - half).toInt()
        var right = left + desiredSize
        var bottom = top + desiredSize

        // Moving right by the same amount keeps the width at desiredSize while pulling the square
        // back to the left edge.
        if (left < 0) {
            right -= left
            left = 0
        }
        if (top < 0) {
            bottom -= top
            top = 0
        }
        // After shifting left, left is clamped at 0, so a square wider than the frame ends at the
        // full frame width.
        if (right > frameBitmap.width) {
            left -= (right - frameBitmap.width)
            right = frameBitmap.width
            left = left.coerceAtLeast(0)
        }
        if (bottom > frameBitmap.height) {
            top -= (bottom - frameBitmap.height)
            bottom = frameBitmap.height
            top = top.coerceAtLeast(0)
        }

        // Taking the shorter side keeps the result square, anchored at the adjusted top-left
        // corner.
        val finalSize = minOf(right - left, bottom - top)
        if (finalSize <= 0) return null

        return Rect(left, top, left + finalSize, top + finalSize)
    }

    /**
     * Detects and returns the largest face bitmap from the given frame.
     * This method only performs face detection and cropping at a lightweight stage.
     */
    suspend fun getFirstCroppedFace(frameBitmap: Bitmap): Pair<Bitmap, Rect>? =
        withContext(Dispatchers.Default) {
            // Sorts detections by box area and returns the first, largest face that crops
            // successfully, drawn into the shared reusableFirstFaceBitmap at faceNetSize. It
            // returns null if none crops.
            val mpImage = BitmapImageBuilder(frameBitmap).build()
            val detections = synchronized(detectorLock) { faceDetector.detect(mpImage).detections() }
            val detection = detections
                .sortedByDescending { it.boundingBox().width() * it.boundingBox().height() }
                .firstNotNullOfOrNull { d ->
                    val bb = d.boundingBox()
                    // Edges are truncated with toInt instead of roundOut as elsewhere, so the box
                    // can be up to one pixel smaller than the enclosing rect.
                    val l = bb.left.toInt().coerceAtLeast(0)
                    val t = bb.top.toInt().coerceAtLeast(0)
                    val r = bb.right.toInt().coerceAtMost(frameBitmap.width)
                    val b = bb.bottom.toInt().coerceAtMost(frameBitmap.height)
                    val safeRect = toSafeSquareRect(frameBitmap, Rect(l, t, r, b), scale = 1.25f)
                        ?: return@firstNotNullOfOrNull null
                    val sw = safeRect.width()
                    val sh = safeRect.height()
                    // A second guard; toSafeSquareRect already returns null for a non-positive
                    // side.
                    if (sw <= 0 || sh <= 0) return@firstNotNullOfOrNull null
                    return@firstNotNullOfOrNull try {
                        if (reusableFirstFaceBitmap.isRecycled ||
                            reusableFirstFaceBitmap.width != faceNetSize ||
                            reusableFirstFaceBitmap.height != faceNetSize
                        ) {
                            if (!reusableFirstFaceBitmap.isRecycled) reusableFirstFaceBitmap.recycle()
                            reusableFirstFaceBitmap = Bitmap.createBitmap(
                                faceNetSize,
                                faceNetSize,
                                Bitmap.Config.ARGB_8888
                            )
                        }

                        Canvas(reusableFirstFaceBitmap).apply {
                            val dst = Rect(0, 0, faceNetSize, faceNetSize)
                            drawColor(android.graphics.Color.BLACK)
                            drawBitmap(frameBitmap, safeRect, dst, fastPaint)
                        }

                        Pair(reusableFirstFaceBitmap, safeRect)
                    } catch (_: Exception) {
                        null
                    }
                } ?: return@withContext null

            return@withContext detection
        }

    /**
     * At most one element, since it wraps getFirstCroppedFace.
     */
    suspend fun getFirstCroppedFaces(frameBitmap: Bitmap): List<Pair<Bitmap, Rect>> =
        withContext(Dispatchers.Default) {
            listOfNotNull(getFirstCroppedFace(frameBitmap))
        }

    /**
     * Detecta múltiplos rostos em um bitmap e retorna todos os bitmaps recortados.
     */
    suspend fun getAllCroppedFaces(frameBitmap: Bitmap): List<Pair<Bitmap, Rect>> =
        withContext(Dispatchers.Default) {
            // Returns every face, cropped at its detected box without square expansion. Each crop
            // is a new bitmap from createBitmap and does not share the reusable buffers.
            val mpImage = BitmapImageBuilder(frameBitmap).build()
            val detections = synchronized(detectorLock) { faceDetector.detect(mpImage).detections() }

            detections.mapNotNull { detection ->
                val bb = detection.boundingBox()
                val rect = Rect().also {
                    bb.roundOut(it)
                }
                val l = rect.left.coerceAtLeast(0)
                val t = rect.top.coerceAtLeast(0)
                // Width is cut back to fit inside the frame. Example: frame width 640, left 600
                // and right 700 give min(100, 40) = 40.
                val w = (rect.right - l).coerceAtMost(frameBitmap.width - l)
                val h = (rect.bottom - t).coerceAtMost(frameBitmap.height - t)
                if (w <= 0 || h <= 0) return@mapNotNull null
                try {
                    Pair(
                        Bitmap.createBitmap(frameBitmap, l, t, w, h),
                        Rect(l, t, l + w, t + h)
                    )
                } catch (e: Exception) {
                    Log.e("FACE_CROP", "Erro ao recortar rosto: ${e.message}")
                    null
                }
            }
        }

    /**
     * Detecta se um bitmap contém algum rosto
     * @param frameBitmap Frame da câmera
     * @return true se algum rosto é detectado, false caso contrário
     */
    suspend fun hasFace(frameBitmap: Bitmap): Boolean = withContext(Dispatchers.Default) {
        // Any exception, including failure to create the detector, is logged and reported as no
        // face.
        try {
            val mpImage = BitmapImageBuilder(frameBitmap).build()
            synchronized(detectorLock) {
                val detections = faceDetector.detect(mpImage).detections()
                detections.isNotEmpty()
            }
        } catch (e: Exception) {
            Log.e("FACE_CHECK", "Erro ao verificar rosto: ${e.message}")
            false
        }
    }

    /**
     * createBitmap with a matrix computes the rotated bounds, so a 90 or 270 degree turn swaps
     * width and height. Filtering is off, so pixels are sampled without interpolation.
     */
    private fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, false)
    }

    /**
     * True only if the rect lies wholly inside the bitmap.
     */
    private fun validateRect(cameraFrameBitmap: Bitmap, boundingBox: Rect): Boolean {
        return boundingBox.left >= 0 &&
                boundingBox.top >= 0 &&
                boundingBox.left + boundingBox.width() <= cameraFrameBitmap.width &&
                boundingBox.top + boundingBox.height() <= cameraFrameBitmap.height
    }

    /**
     * Finds the first face's landmarks on the crop and builds five points (two eye midpoints,
     * nose, two mouth corners). It rejects implausible geometry, then fits a rotation, uniform
     * scale and translation onto the template. If the fit passes its inlier and matrix checks, the
     * crop is warped into the shared faceNetSize aligned bitmap. Returns null on any rejection or
     * exception.
     */
    fun alignFaceAffine(croppedFaceBitmap: Bitmap): Bitmap? {
        if (croppedFaceBitmap.isRecycled) return null

        // Released on every exit path
        var estimatedMatrix: Mat? = null
        // The finally block also runs on the early returns inside try, so the matrix from
        // estimateAffinePartial2D is released on every path.
        return try {
            val mpImage = BitmapImageBuilder(croppedFaceBitmap).build()
            val landmarkResult = synchronized(landmarkerLock) {
                faceLandmarker.detect(mpImage)
            }

            if (landmarkResult.faceLandmarks().isEmpty()) return null
            val landmarks = landmarkResult.faceLandmarks()[0]
            // The highest index read below is 362, so the list must have more than 362 entries.
            if (landmarks.size <= 362) return null

            val width = croppedFaceBitmap.width.toFloat()
            val height = croppedFaceBitmap.height.toFloat()

            // MediaPipe landmark x and y are normalized to 0..1 of the image, hence the scaling by
            // width and height; each eye point is the midpoint of two landmarks.
            val leftEyeX = 0.5f * (landmarks[33].x() + landmarks[133].x()) * width
            val leftEyeY = 0.5f * (landmarks[33].y() + landmarks[133].y()) * height
            val rightEyeX = 0.5f * (landmarks[263].x() + landmarks[362].x()) * width
            val rightEyeY = 0.5f * (landmarks[263].y() + landmarks[362].y()) * height
            val noseX = landmarks[1].x() * width
            val noseY = landmarks[1].y() * height
            val mouthLeftX = landmarks[61].x() * width
            val mouthLeftY = landmarks[61].y() * height
            val mouthRightX = landmarks[291].x() * width
            val mouthRightY = landmarks[291].y() * height

            if (!isValidFaceGeometry(
                    leftEyeX = leftEyeX,
                    leftEyeY = leftEyeY,
                    rightEyeX = rightEyeX,
                    rightEyeY = rightEyeY,
                    noseX = noseX,
                    noseY = noseY,
                    mouthLeftX = mouthLeftX,
                    mouthLeftY = mouthLeftY,
                    mouthRightX = mouthRightX,
                    mouthRightY = mouthRightY,
                    width = width,
                    height = height
                )
            ) return null

            val leftMouthX: Float
            val leftMouthY: Float
            val rightMouthX: Float
            val rightMouthY: Float

            // Whichever eye has the smaller x goes first, matching the template, whose first point
            // (38.29) lies left of its second (73.53). This keeps the fit from needing a mirror.
            if (leftEyeX > rightEyeX) {
                srcLandmarkBuffer[0] = rightEyeX
                srcLandmarkBuffer[1] = rightEyeY
                srcLandmarkBuffer[2] = leftEyeX
                srcLandmarkBuffer[3] = leftEyeY
            } else {
                srcLandmarkBuffer[0] = leftEyeX
                srcLandmarkBuffer[1] = leftEyeY
                srcLandmarkBuffer[2] = rightEyeX
                srcLandmarkBuffer[3] = rightEyeY
            }

            srcLandmarkBuffer[4] = noseX
            srcLandmarkBuffer[5] = noseY

            // Mouth corners get the same smaller-x-first ordering as the eyes, to match template
            // points four and five.
            if (mouthLeftX > mouthRightX) {
                leftMouthX = mouthRightX
                leftMouthY = mouthRightY
                rightMouthX = mouthLeftX
                rightMouthY = mouthLeftY
            } else {
                leftMouthX = mouthLeftX
                leftMouthY = mouthLeftY
                rightMouthX = mouthRightX
                rightMouthY = mouthRightY
            }
            srcLandmarkBuffer[6] = leftMouthX
            srcLandmarkBuffer[7] = leftMouthY
            srcLandmarkBuffer[8] = rightMouthX
            srcLandmarkBuffer[9] = rightMouthY

            srcLandmarkMat.put(0, 0, srcLandmarkBuffer)
            // Fits four degrees of freedom from the five point pairs and writes an inlier mask
            // into affineInliers. It returns a 2x3 matrix, or an empty Mat when no fit is found.
            val affineMatrix = Calib3d.estimateAffinePartial2D(srcLandmarkMat, dstLandmarkMat, affineInliers)
            estimatedMatrix = affineMatrix
            if (affineMatrix.empty()) return null
            // At least four of the five points must agree with the fitted transform.
            if (countAffineInliers() < 4) return null
            if (!isValidAffineMatrix(affineMatrix)) return null

            // bitmapToMat gives a four-channel RGBA Mat. warpAffine maps it through the matrix
            // into a faceNetSize square with bilinear sampling and the opaque black border.
            Utils.bitmapToMat(croppedFaceBitmap, affineInputMat)
            Imgproc.warpAffine(
                affineInputMat,
                affineOutputMat,
                affineMatrix,
                affineOutputSize,
                Imgproc.INTER_LINEAR,
                Core.BORDER_CONSTANT,
                affineBorder
            )

            // Same recreate-if-recycled-or-resized rule as the crop buffers. The returned bitmap
            // is shared and overwritten by the next alignment.
            if (reusableAlignedBitmap.isRecycled ||
                reusableAlignedBitmap.width != faceNetSize ||
                reusableAlignedBitmap.height != faceNetSize
            ) {
                if (!reusableAlignedBitmap.isRecycled) reusableAlignedBitmap.recycle()
                reusableAlignedBitmap = Bitmap.createBitmap(
                    faceNetSize,
                    faceNetSize,
                    Bitmap.Config.ARGB_8888
                )
            }
            Utils.matToBitmap(affineOutputMat, reusableAlignedBitmap)
            reusableAlignedBitmap
        } catch (e: Exception) {
            Log.e("FaceNet", "Erro ao alinhar rosto: ${e.message}")
            null
        } finally {
            estimatedMatrix?.release()
        }
    }

    /**
     * Every limit is relative to crop width or eye distance. Example: width 256 allows eye
     * distance 30.72..204.8; with eye distance 80, mouth width must be 20..128, eye height
     * difference at most 44 and eye-to-mouth drop 36..156.
     */
    private fun isValidFaceGeometry(
        leftEyeX: Float,
        leftEyeY: Float,
        rightEyeX: Float,
        rightEyeY: Float,
        noseX: Float,
        noseY: Float,
        mouthLeftX: Float,
        mouthLeftY: Float,
        mouthRightX: Float,
        mouthRightY: Float,
        width: Float,
        height: Float
    ): Boolean {
        // Filter crops where the eye distance is too small or too large.
        val eyeDistance = distance(leftEyeX, leftEyeY, rightEyeX, rightEyeY)
        // Eye distance between 12% and 80% of the crop width.
        if (eyeDistance < width * 0.12f || eyeDistance > width * 0.8f) return false

        val mouthDistance = distance(mouthLeftX, mouthLeftY, mouthRightX, mouthRightY)
        // Mouth width between 0.25 and 1.6 times the eye distance.
        if (mouthDistance < eyeDistance * 0.25f || mouthDistance > eyeDistance * 1.6f) return false

        val eyeCenterX = (leftEyeX + rightEyeX) * 0.5f
        val eyeCenterY = (leftEyeY + rightEyeY) * 0.5f
        val mouthCenterX = (mouthLeftX + mouthRightX) * 0.5f
        val mouthCenterY = (mouthLeftY + mouthRightY) * 0.5f
        val eyeToMouthY = mouthCenterY - eyeCenterY

        // A vertical gap between the eyes above 0.55 times their distance is taken as too much
        // tilt.
        if (abs(leftEyeY - rightEyeY) > eyeDistance * 0.55f) return false
        // The mouth centre must sit below the eye centre, between 0.45 and 1.95 eye distances
        // lower (image y grows downward).
        if (eyeToMouthY < eyeDistance * 0.45f || eyeToMouthY > eyeDistance * 1.95f) return false

        // Face vertical hierarchy: eyes < nose < mouth.
        if (noseY <= eyeCenterY || noseY >= mouthCenterY + eyeDistance * 0.6f) return false
        // Redundant with the nose bound above unless that bound already allowed the nose below the
        // mouth; this enforces nose strictly above mouth.
        if (mouthCenterY <= noseY) return false

        // Keep nose/mouth approximately centered between eyes.
        if (abs(noseX - eyeCenterX) > eyeDistance * 0.8f) return false
        // The mouth centre may drift sideways from the eye centre by at most 0.9 eye distances.
        if (abs(mouthCenterX - eyeCenterX) > eyeDistance * 0.9f) return false

        // Ensure inferred coordinates stay inside crop bounds.
        if (leftEyeX !in 0f..width || rightEyeX !in 0f..width || noseX !in 0f..width ||
            mouthLeftX !in 0f..width || mouthRightX !in 0f..width
        ) return false
        // Same inclusive bounds check for the y coordinates against the crop height.
        if (leftEyeY !in 0f..height || rightEyeY !in 0f..height || noseY !in 0f..height ||
            mouthLeftY !in 0f..height || mouthRightY !in 0f..height
        ) return false

        return true
    }

    /**
     * Reads the 2x3 matrix [[a00,a01,a02],[a10,a11,a12]]. Column lengths give the scale per axis;
     * for a rotation plus uniform scale s they are both s, their dot product is 0 and the
     * determinant is s². So it requires both scales in 0.2..2.2, scales within 18% of each other,
     * a positive determinant (no reflection) and near-zero shear. Translation is only checked for
     * being finite.
     */
    private fun isValidAffineMatrix(affineMatrix: Mat): Boolean {
        val a00 = affineMatrix.get(0, 0)?.getOrNull(0) ?: return false
        val a01 = affineMatrix.get(0, 1)?.getOrNull(0) ?: return false
        val a02 = affineMatrix.get(0, 2)?.getOrNull(0) ?: return false
        val a10 = affineMatrix.get(1, 0)?.getOrNull(0) ?: return false
        val a11 = affineMatrix.get(1, 1)?.getOrNull(0) ?: return false
        val a12 = affineMatrix.get(1, 2)?.getOrNull(0) ?: return false

        if (!a00.isFinite() || !a01.isFinite() || !a02.isFinite() ||
            !a10.isFinite() || !a11.isFinite() || !a12.isFinite()
        ) return false

        val scaleX = sqrt(a00 * a00 + a10 * a10)
        val scaleY = sqrt(a01 * a01 + a11 * a11)
        val scaleRatio = abs(scaleX - scaleY) / max(scaleX, scaleY)
        val shearDot = abs(a00 * a01 + a10 * a11)
        val determinant = a00 * a11 - a01 * a10

        if (scaleX !in 0.2..2.2 || scaleY !in 0.2..2.2) return false
        if (scaleRatio > 0.18) return false
        if (determinant <= 0.0) return false
        if (shearDot > 0.08) return false

        return true
    }

    /**
     * With an empty mask, all rows of srcLandmarkMat (five) are counted as inliers; otherwise each
     * nonzero mask entry counts as one.
     */
    private fun countAffineInliers(): Int {
        if (affineInliers.empty()) return srcLandmarkMat.rows()
        var inliers = 0
        for (i in 0 until affineInliers.rows()) {
            if (affineInliers.get(i, 0)?.getOrNull(0)?.let { it > 0.0 } == true) {
                inliers++
            }
        }
        return inliers
    }

    /**
     * Euclidean distance between two points.
     */
    private fun distance(ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = ax - bx
        val dy = ay - by
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Rotates the crop so the line from landmark 33 to landmark 263 becomes horizontal. It returns
     * the input unchanged when no face is found, when the angle is under 1.5 degrees, or on any
     * exception. Example: dy 0.05 and dx 0.4 give about 7.13 degrees, so the crop is turned by
     * -7.13 degrees.
     */
    fun alignFaceRotationOnly(croppedFaceBitmap: Bitmap): Bitmap {
        return try {
            val mpImage = BitmapImageBuilder(croppedFaceBitmap).build()
            val landmarkResult = synchronized(landmarkerLock) {
                faceLandmarker.detect(mpImage)
            }
            if (landmarkResult.faceLandmarks().isEmpty()) return croppedFaceBitmap
            val landmarks = landmarkResult.faceLandmarks()[0]

            val angle = Math.toDegrees(
                atan2(
                    (landmarks[263].y() - landmarks[33].y()).toDouble(),
                    (landmarks[263].x() - landmarks[33].x()).toDouble()
                )
            ).toFloat()

            if (abs(angle) < 1.5f) return croppedFaceBitmap

            val w = croppedFaceBitmap.width
            val h = croppedFaceBitmap.height

            // Reutiliza reusableOutputBitmap
            if (reusableOutputBitmap.isRecycled ||
                reusableOutputBitmap.width != w ||
                reusableOutputBitmap.height != h
            ) {
                if (!reusableOutputBitmap.isRecycled) reusableOutputBitmap.recycle()
                reusableOutputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            }

            // Reutiliza Matrix
            rotationMatrix.reset()
            // Rotation is about the bitmap centre; corners that the rotated image no longer covers
            // stay black from drawColor.
            rotationMatrix.postRotate(-angle, w / 2f, h / 2f)

            Canvas(reusableOutputBitmap).apply {
                drawColor(android.graphics.Color.BLACK)
                drawBitmap(croppedFaceBitmap, rotationMatrix, fastPaint)
            }
            // This is the shared output buffer, so it is overwritten by the next rotation of a
            // crop.
            reusableOutputBitmap

        } catch (e: Exception) {
            Log.e("FaceNet", "Erro: ${e.message}")
            croppedFaceBitmap
        }
    }

    /**
     * The per-size instance cache, and every read or write of it, is guarded by the companion
     * object's monitor.
     */
    companion object {
        /**
         * One instance per faceNetSize, so callers asking for different input sizes get separate
         * buffers and engines.
         */
        private val instances = HashMap<Int, MediapipeFaceDetector>()

        fun getInstance(
            context: Context,
            faceNetSize: Int = FaceEmbeddingModelConfig.current().inputSize
        ): MediapipeFaceDetector = synchronized(this) {
            // Only the application context is kept, so a cached instance does not hold an
            // Activity. Later calls with another context reuse the instance already stored for
            // that size.
            instances.getOrPut(faceNetSize) {
                MediapipeFaceDetector(context.applicationContext, faceNetSize)
            }
        }

        /**
         * Takes a snapshot and clears the map before closing each instance. close's own remove
         * then finds nothing, and its lock on the companion re-enters the monitor already held
         * here.
         */
        fun destroyInstance() = synchronized(this) {
            val current = instances.values.toList()
            instances.clear()
            current.forEach { it.close() }
        }
    }
}
