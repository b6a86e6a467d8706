/*
 * Turns a camera frame or stored image into a face embedding and matches it against stored
 * embeddings, for both enrollment and recognition. Every frame-based public method first calls
 * prepareSingleFace. It keeps only frames with exactly one face that passes size, centering,
 * lighting, landmark and head-pose checks, and hands back a cropped bitmap. That crop is embedded
 * with FaceNet and compared with the nearest record in ImagesVectorDB, using a threshold from
 * FaceEmbeddingModelConfig. The OpenCV buffers used for the lighting check are shared fields
 * guarded by qualityLock. vMensagemAviso carries the last user-facing message from the enrollment
 * paths.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.util.Log

import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.ReconhecimentoFacial.data.FaceImageRecord
import br.com.renlavio.ponto.ReconhecimentoFacial.data.ImagesVectorDB
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceEmbeddingModelConfig
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.imgproc.Imgproc

/**
 * modeloReconFacial is used only as the fallback model for getThreshold when
 * faceNet.embeddingModel is null.
 */
class ImageVectorUseCase(
    private val mediapipeFaceDetector: MediapipeFaceDetector,
    private val imagesVectorDB: ImagesVectorDB,
    private val faceNet: FaceNet,
    private val modoVerificacao: Repn.RepModoVerificacao,
    private val modeloReconFacial: Repn.RepModeloReconFacial = FaceEmbeddingModelConfig.current().model,
) {
    /**
     * One accepted match. boundingBox is the face box in the frame's coordinates, and score is
     * whatever the vector database reported for the nearest record.
     */
    data class FaceRecognitionResult(
        val personID: Long,
        val personName: String,
        val boundingBox: Rect,
        val score: Float
    )

    /**
     * The defaults describe a frame with no face, so a default-constructed instance means NO_FACE
     * with the placement prompt.
     */
    data class FaceRecognitionFrameResult(
        val results: List<FaceRecognitionResult> = emptyList(),
        val detectedBoxes: List<Rect> = emptyList(),
        val status: FaceRecognitionStatus = FaceRecognitionStatus.NO_FACE,
        val feedbackMessage: String = "Posicione o rosto na câmera"
    )

    /**
     * NOT_RECOGNIZED is produced only after embedding or lookup in getNearestPersonName.
     * FACE_NOT_CENTERED covers both an off-center box and a head pose that differs from the
     * expected ModoImagem.
     */
    enum class FaceRecognitionStatus {
        VALID,
        NO_FACE,
        MULTIPLE_FACES,
        LOW_LIGHT,
        OVER_EXPOSED,
        LOW_CONTRAST,
        FACE_TOO_SMALL,
        FACE_TOO_CLOSE,
        FACE_NOT_CENTERED,
        INVALID_LANDMARKS,
        INVALID_QUALITY,
        NOT_RECOGNIZED
    }
    /**
     * croppedBitmap and boundingBox are set only when status is VALID. In that case the caller
     * owns the crop and must recycle it.
     */
    private data class PreparedFaceResult(
        val status: FaceRecognitionStatus,
        val feedbackMessage: String,
        val detectedBoxes: List<Rect>,
        val croppedBitmap: Bitmap? = null,
        val boundingBox: Rect? = null
    )
    /**
     * Indices into the first face's landmark list, read by estimateYawFromLandmarks.
     * RIGHT_EYE_INNER_INDEX is the largest of them, which is why the size guard there tests
     * against it.
     */
    private val LEFT_EYE_OUTER_INDEX = 33
    private val LEFT_EYE_INNER_INDEX = 133
    private val RIGHT_EYE_OUTER_INDEX = 263
    private val RIGHT_EYE_INNER_INDEX = 362
    private val NOSE_TIP_INDEX = 1
    private val MOUTH_LEFT_INDEX = 61
    private val MOUTH_RIGHT_INDEX = 291
    /**
     * Reusable OpenCV buffers for validateLighting. They are shared across calls running on
     * Dispatchers.Default, so they are only touched inside synchronized(qualityLock).
     */
    private val qualityMat = Mat()
    private val qualityGrayMat = Mat()
    private val qualityMean = MatOfDouble()
    private val qualityStdDev = MatOfDouble()
    private val qualityLock = Any()
    /**
     * createCadastroFaceRecord and getPerson set this to the reason for the last failure, and to
     * an empty string on success. Read it right after one of those calls, because a later call
     * overwrites it.
     */
    var vMensagemAviso = ""

    /**
     * Enrolls from a stored image rather than a live frame, so none of the size, lighting or pose
     * checks from prepareSingleFace apply. The record is written to the database immediately and
     * success(true) is returned.
     */
    suspend fun addNewImage(
        personID: Long,
        personName: String,
        imageUri: Uri
    ): Result<Boolean> {
        val croppedBitmap = mediapipeFaceDetector
            .getCroppedFace(imageUri)
            // Conversão de Result<T?>. onFailure retorna a causa da exceção
            .getOrElse { return Result.failure(it) }

        return faceNet.getFaceEmbeddingOrNull(croppedBitmap)
            ?.let { floatVector ->
                val modeloAtualNoThread = faceNet.embeddingModel
                imagesVectorDB.addFaceImageRecord( FaceImageRecord(
                    personID = personID,
                    personName = personName,
                    constructorEmbedding = floatVector,
                    embeddingModel = modeloAtualNoThread
                ))
                croppedBitmap.recycle()
                Result.success(true)
            }
            ?: run {
                // A null embedding is reported as FACE_DETECTOR_FAILURE, the same code used for
                // every face failure in this class.
                croppedBitmap.recycle()
                Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))
            }
    }

    /**
     * Runs the checks cheapest-first and returns at the first failure. Each failure carries
     * detectedBoxes so the UI can still draw the boxes. With modoImagemEsperado null, only a
     * frontal pose is accepted.
     */
    private suspend fun prepareSingleFace(
        frameBitmap: Bitmap,
        modoImagemEsperado: ModoImagem? = null
    ): PreparedFaceResult {
        val boundingBoxes = mediapipeFaceDetector.detectFaceRects(frameBitmap)
        if (boundingBoxes.isEmpty()) {
            return PreparedFaceResult(
                status = FaceRecognitionStatus.NO_FACE,
                feedbackMessage = "Posicione o rosto na câmera",
                detectedBoxes = emptyList()
            )
        }

        // Multiple faces return all boxes, so the overlay can show every detected face.
        if (boundingBoxes.size > 1) {
            return PreparedFaceResult(
                status = FaceRecognitionStatus.MULTIPLE_FACES,
                feedbackMessage = "Apenas uma pessoa deve estar na câmera",
                detectedBoxes = boundingBoxes
            )
        }

        val boundingBox = boundingBoxes[0]
        // Example: in a 1280x720 frame (921600 px), a 180x180 box gives 32400/921600 ≈ 0.035,
        // which is below 0.04, so FACE_TOO_SMALL. A 400x400 box gives ≈ 0.174, which passes. The
        // size branch comes first, so a box under 120 px on either side fails even when the ratio
        // is acceptable.
        val frameArea = frameBitmap.width * frameBitmap.height
        val faceArea = boundingBox.width() * boundingBox.height()
        val faceAreaRatio = faceArea.toFloat() / frameArea.toFloat()

        val precheckFailure = when {
            faceAreaRatio < 0.04f || boundingBox.width() < 120 || boundingBox.height() < 120 ->
                FaceRecognitionStatus.FACE_TOO_SMALL to "Aproxime mais o rosto da câmera"
            faceAreaRatio > 0.45f ->
                FaceRecognitionStatus.FACE_TOO_CLOSE to "Afaste um pouco o rosto da câmera"
            !isFaceCentered(frameBitmap, boundingBox) ->
                FaceRecognitionStatus.FACE_NOT_CENTERED to "Centralize o rosto na câmera"
            else -> null
        }

        if (precheckFailure != null) {
            return PreparedFaceResult(
                status = precheckFailure.first,
                feedbackMessage = precheckFailure.second,
                detectedBoxes = boundingBoxes
            )
        }

        // Only the bitmap half of the returned pair is used.
        val croppedBitmap = mediapipeFaceDetector
            .cropFaceToStableBitmap(frameBitmap, boundingBox)
            ?.first

        if (croppedBitmap == null || croppedBitmap.isRecycled) {
            return PreparedFaceResult(
                status = FaceRecognitionStatus.INVALID_QUALITY,
                feedbackMessage = "Não foi possível reconhecer",
                detectedBoxes = boundingBoxes
            )
        }

        // Lighting is checked on the crop, not the full frame, so a bright background does not
        // hide a dark face. Each early return from here on recycles the crop because the caller
        // never receives it.
        validateLighting(croppedBitmap)?.let { failure ->
            croppedBitmap.recycle()
            return PreparedFaceResult(
                status = failure.first,
                feedbackMessage = failure.second,
                detectedBoxes = boundingBoxes
            )
        }

        // A failed landmark Result is treated the same as no landmarks.
        val landmarks = mediapipeFaceDetector.getLandMarksFace(croppedBitmap).getOrNull()

        if (landmarks == null) {
            croppedBitmap.recycle()
            return PreparedFaceResult(
                status = FaceRecognitionStatus.INVALID_LANDMARKS,
                feedbackMessage = "Centralize o rosto na câmera",
                detectedBoxes = boundingBoxes
            )
        }

        when (val modoEstimado = estimateYawFromLandmarks(landmarks)) {
            null -> {
                croppedBitmap.recycle()
                return PreparedFaceResult(
                    status = FaceRecognitionStatus.INVALID_LANDMARKS,
                    feedbackMessage = "Centralize o rosto na câmera",
                    detectedBoxes = boundingBoxes
                )
            }
            else -> {
                // A pose mismatch reuses FACE_NOT_CENTERED but tells the user which way to turn
                // for the expected mode.
                if (modoImagemEsperado != null && modoEstimado != modoImagemEsperado) {
                    croppedBitmap.recycle()
                    val mensagemRosto = when (modoImagemEsperado) {
                        ModoImagem.FRONTAL -> "Olhe de frente para a câmera"
                        ModoImagem.ESQUERDA -> "Vire o rosto um pouco para a esquerda"
                        ModoImagem.DIREITA -> "Vire o rosto um pouco para a direita"
                        ModoImagem.MUITO_ESQUERDA -> "Vire todo o rosto para a esquerda"
                        ModoImagem.MUITO_DIREITA -> "Vire todo o rosto para a direita"
                    }
                    return PreparedFaceResult(
                        status = FaceRecognitionStatus.FACE_NOT_CENTERED,
                        feedbackMessage = mensagemRosto,
                        detectedBoxes = boundingBoxes
                    )
                }

                // Sem modo esperado, apenas o rosto frontal é aceito
                if (modoImagemEsperado == null && modoEstimado != ModoImagem.FRONTAL) {
                    croppedBitmap.recycle()
                    return PreparedFaceResult(
                        status = FaceRecognitionStatus.FACE_NOT_CENTERED,
                        feedbackMessage = "Olhe de frente para a câmera",
                        detectedBoxes = boundingBoxes
                    )
                }
            }
        }

        // Only this path hands the crop to the caller, and the caller must recycle it.
        return PreparedFaceResult(
            status = FaceRecognitionStatus.VALID,
            feedbackMessage = "",
            detectedBoxes = boundingBoxes,
            croppedBitmap = croppedBitmap,
            boundingBox = boundingBox
        )
    }

    /**
     * Returns null when the crop is acceptable, otherwise a status and message pair. Brightness is
     * checked before contrast, so a dark, flat face reports LOW_LIGHT. If the mean is missing,
     * luminance becomes 0.0, which also reports LOW_LIGHT. Any OpenCV exception becomes
     * INVALID_QUALITY instead of propagating.
     */
    private fun validateLighting(croppedBitmap: Bitmap): Pair<FaceRecognitionStatus, String>? {
        return synchronized(qualityLock) {
            try {
                Utils.bitmapToMat(croppedBitmap, qualityMat)
                Imgproc.cvtColor(qualityMat, qualityGrayMat, Imgproc.COLOR_RGBA2GRAY)
                // On the single-channel gray image, mean is the average luminance and standard
                // deviation is used as contrast, both on the 0–255 scale of 8-bit pixels.
                Core.meanStdDev(qualityGrayMat, qualityMean, qualityStdDev)

                val luminance = qualityMean.get(0, 0)?.getOrNull(0) ?: 0.0
                val contrast = qualityStdDev.get(0, 0)?.getOrNull(0) ?: 0.0

                when {
                    luminance < 40.0 ->
                        FaceRecognitionStatus.LOW_LIGHT to "Ambiente escuro. Melhore a iluminação do rosto"
                    luminance > 225.0 ->
                        FaceRecognitionStatus.OVER_EXPOSED to "Iluminação muito forte no rosto"
                    contrast < 18.0 ->
                        FaceRecognitionStatus.LOW_CONTRAST to "Rosto com pouca definição. Ajuste a iluminação"
                    else -> null
                }
            } catch (e: Exception) {
                FaceRecognitionStatus.INVALID_QUALITY to "Não foi possível reconhecer"
            }
        }
    }

    /**
     * Compares the box center with the frame center using tolerances proportional to the frame.
     * Example: in a 640x480 frame the center is (320, 240) and the tolerances are 179.2 px and
     * 153.6 px. A face centered at x = 520 is 200 px off, so the check returns false.
     */
    private fun isFaceCentered(frameBitmap: Bitmap, boundingBox: Rect): Boolean {
        val frameCenterX = frameBitmap.width * 0.5f
        val frameCenterY = frameBitmap.height * 0.5f
        val faceCenterX = boundingBox.exactCenterX()
        val faceCenterY = boundingBox.exactCenterY()
        val defaultHorizontalTolerance = frameBitmap.width * 0.28f
        val defaultVerticalTolerance = frameBitmap.height * 0.32f

        return kotlin.math.abs(faceCenterX - frameCenterX) <= defaultHorizontalTolerance &&
            kotlin.math.abs(faceCenterY - frameCenterY) <= defaultVerticalTolerance
    }

    /**
     * Builds an enrollment record without storing it; the caller persists it. Fails when the frame
     * does not match modoImagem, embedding fails, or the nearest stored face within the threshold
     * belongs to a different personID. A match with the same personID is allowed, so adding more
     * images for the same person succeeds.
     */
    suspend fun createCadastroFaceRecord(
        fullImage: Bitmap,
        personID: Long,
        personName: String,
        modoImagem: ModoImagem
    ): Result<FaceImageRecord> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
        val preparedFace = prepareSingleFace(fullImage, modoImagem)
        val croppedBitmap = preparedFace.croppedBitmap

        if (preparedFace.status != FaceRecognitionStatus.VALID || croppedBitmap == null) {
            vMensagemAviso = preparedFace.feedbackMessage
            return@withContext Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))
        }

        // The finally block recycles the crop on every path after a VALID preparation, including
        // early returns and exceptions.
        try {
            val floatVector = faceNet.getFaceEmbeddingOrNull(croppedBitmap)
                ?: run {
                    vMensagemAviso = "Não foi possível alinhar o rosto"
                    return@withContext Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))
                }

            val modelo = faceNet.embeddingModel
            val threshold = getThreshold()
            val recognitionResult = imagesVectorDB.getNearestEmbeddingPersonName(
                faceEmbeddings = floatVector,
                threshold = threshold,
                modeloAtual = modelo
            )
            // A null result means no stored embedding was within the threshold, so the face is
            // treated as new.
            if (recognitionResult != null && recognitionResult.personID != personID) {
                vMensagemAviso = "Face já cadastrada em outro funcionário"
                return@withContext Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))
            }

            vMensagemAviso = ""
            Result.success(
                FaceImageRecord(
                    personID = personID,
                    personName = personName,
                    constructorEmbedding = floatVector,
                    embeddingModel = faceNet.embeddingModel
                )
            )
        } finally {
            croppedBitmap.recycle()
        }
    }

    /**
     * Recognition path for live frames. It reports the outcome in the returned
     * FaceRecognitionFrameResult and leaves vMensagemAviso untouched. At most one result is
     * returned, because prepareSingleFace rejects frames with more than one face.
     */
    suspend fun getNearestPersonName(
        frameBitmap: Bitmap,
        onFacesDetected: ((List<Rect>) -> Unit)? = null
    ): FaceRecognitionFrameResult = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
        val preparedFace = prepareSingleFace(frameBitmap)

        // The callback fires before the status check, so it also receives an empty list for
        // NO_FACE and all the boxes for MULTIPLE_FACES.
        onFacesDetected?.invoke(preparedFace.detectedBoxes)

        val croppedBitmap = preparedFace.croppedBitmap
        val boundingBox = preparedFace.boundingBox

        if (preparedFace.status != FaceRecognitionStatus.VALID || croppedBitmap == null || boundingBox == null) {
            Log.d(
                "ReconhecimentoFacial",
                "Rejeitado modelo=${faceNet.embeddingModel} threshold=${getThreshold()} motivo=${preparedFace.status} mensagem=${preparedFace.feedbackMessage}"
            )
            return@withContext FaceRecognitionFrameResult(
                detectedBoxes = preparedFace.detectedBoxes,
                status = preparedFace.status,
                feedbackMessage = preparedFace.feedbackMessage
            )
        }

        try {
            // A null embedding is reported as NOT_RECOGNIZED, not as a quality status.
            val floatVector = faceNet.getFaceEmbeddingOrNull(croppedBitmap)
                ?: return@withContext FaceRecognitionFrameResult(
                    detectedBoxes = preparedFace.detectedBoxes,
                    status = FaceRecognitionStatus.NOT_RECOGNIZED,
                    feedbackMessage = "Não foi possível reconhecer"
                )

            val threshold = getThreshold()
            val recognitionResult = imagesVectorDB.getNearestEmbeddingPersonName(
                faceEmbeddings = floatVector,
                threshold = threshold,
                modeloAtual = faceNet.embeddingModel
            )

            if (recognitionResult == null) {
                Log.d(
                    "ReconhecimentoFacial",
                    "Rejeitado modelo=${faceNet.embeddingModel} threshold=$threshold motivo=NOT_RECOGNIZED"
                )
                return@withContext FaceRecognitionFrameResult(
                    detectedBoxes = preparedFace.detectedBoxes,
                    status = FaceRecognitionStatus.NOT_RECOGNIZED,
                    feedbackMessage = "Não foi possível reconhecer"
                )
            }

            Log.d(
                "ReconhecimentoFacial",
                "Reconhecido modelo=${faceNet.embeddingModel} score=${recognitionResult.score} threshold=$threshold pessoa=${recognitionResult.personID}"
            )

            return@withContext FaceRecognitionFrameResult(
                results = listOf(
                    FaceRecognitionResult(
                        personID = recognitionResult.personID,
                        personName = recognitionResult.personName,
                        boundingBox = boundingBox,
                        score = recognitionResult.score
                    )
                ),
                detectedBoxes = preparedFace.detectedBoxes,
                status = FaceRecognitionStatus.VALID,
                feedbackMessage = ""
            )
        } finally {
            croppedBitmap.recycle()
        }
    }

    /**
     * Classifies head yaw from landmarks and returns null when the geometry does not look like a
     * plausible upright face. The sanity checks are all expressed relative to the eye distance, so
     * they do not depend on how large the face is. Distances are in the same units as the landmark
     * coordinates.
     */
    private fun estimateYawFromLandmarks(result: FaceLandmarkerResult): ModoImagem? {
        val landmarks = result.faceLandmarks().firstOrNull() ?: return null
        // 362 is the highest index read below, so this guard covers every landmark access in this
        // method.
        if (landmarks.size <= RIGHT_EYE_INNER_INDEX) return null

        val leftEyeOuter = landmarks[LEFT_EYE_OUTER_INDEX]
        val leftEyeInner = landmarks[LEFT_EYE_INNER_INDEX]
        val rightEyeOuter = landmarks[RIGHT_EYE_OUTER_INDEX]
        val rightEyeInner = landmarks[RIGHT_EYE_INNER_INDEX]
        val noseTip = landmarks[NOSE_TIP_INDEX]
        val mouthLeft = landmarks[MOUTH_LEFT_INDEX]
        val mouthRight = landmarks[MOUTH_RIGHT_INDEX]

        val leftEyeCenterX = (leftEyeOuter.x() + leftEyeInner.x()) * 0.5f
        val leftEyeCenterY = (leftEyeOuter.y() + leftEyeInner.y()) * 0.5f
        val rightEyeCenterX = (rightEyeOuter.x() + rightEyeInner.x()) * 0.5f
        val rightEyeCenterY = (rightEyeOuter.y() + rightEyeInner.y()) * 0.5f

        val eyeDistance = distance(
            leftEyeCenterX,
            leftEyeCenterY,
            rightEyeCenterX,
            rightEyeCenterY
        )

        // Example: with eyeDistance 0.3, the mouth width must fall between 0.075 and 0.48 to pass
        // the next check.
        if (eyeDistance < 0.08f || eyeDistance > 0.75f) return null

        val mouthDistance = distance(
            mouthLeft.x(),
            mouthLeft.y(),
            mouthRight.x(),
            mouthRight.y()
        )

        if (
            mouthDistance < eyeDistance * 0.25f ||
            mouthDistance > eyeDistance * 1.6f
        ) {
            return null
        }

        val eyeCenterX = (leftEyeCenterX + rightEyeCenterX) * 0.5f
        val eyeCenterY = (leftEyeCenterY + rightEyeCenterY) * 0.5f
        val mouthCenterX = (mouthLeft.x() + mouthRight.x()) * 0.5f
        val mouthCenterY = (mouthLeft.y() + mouthRight.y()) * 0.5f
        val verticalFaceDistance = mouthCenterY - eyeCenterY

        // Rejects the face on strong roll (eye heights differing by more than 0.45 × eyeDistance).
        // It also rejects an eye-to-mouth drop outside 0.45–1.95 × eyeDistance, or a nose tip not
        // strictly between the eye center and the mouth center vertically.
        if (
            kotlin.math.abs(leftEyeCenterY - rightEyeCenterY) > eyeDistance * 0.45f ||
            verticalFaceDistance < eyeDistance * 0.45f ||
            verticalFaceDistance > eyeDistance * 1.95f ||
            noseTip.y() <= eyeCenterY ||
            noseTip.y() >= mouthCenterY + eyeDistance * 0.6f ||
            mouthCenterY <= noseTip.y()
        ) {
            return null
        }

        val horizontalDistance = kotlin.math.abs(rightEyeCenterX - leftEyeCenterX)
        // Guards the divisions below against a near-zero eye spacing.
        if (horizontalDistance < 0.01f) return null

        // Offsets are normalized by the eye spacing and blended 75/25 with the nose dominating.
        // Example: eyeNoseOffset −0.2 and mouthNoseOffset −0.1 give −0.15 − 0.025 = −0.175, which
        // is ESQUERDA. Exactly −0.14 stays FRONTAL, and exactly −0.28 becomes MUITO_ESQUERDA.
        val eyeNoseOffset = (noseTip.x() - eyeCenterX) / horizontalDistance
        val mouthNoseOffset = (mouthCenterX - eyeCenterX) / horizontalDistance
        val noseOffset = (eyeNoseOffset * 0.75f) + (mouthNoseOffset * 0.25f)

        return when {
            noseOffset < -0.14f && noseOffset > -0.28f -> ModoImagem.ESQUERDA
            noseOffset <= -0.28f -> ModoImagem.MUITO_ESQUERDA
            noseOffset > 0.14f && noseOffset < 0.28f -> ModoImagem.DIREITA
            noseOffset >= 0.28f -> ModoImagem.MUITO_DIREITA
            else -> ModoImagem.FRONTAL
        }
    }

    /**
     * Euclidean distance. For example, (0, 0) to (0.3, 0.4) gives 0.5.
     */
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x1 - x2
        val dy = y1 - y2
        return kotlin.math.sqrt((dx * dx) + (dy * dy))
    }

    /**
     * Enrollment-time check that reports through vMensagemAviso. An empty list means rejection.
     * Otherwise it returns one placeholder result with personID 0L and score 0, whose only
     * meaningful field is the bounding box. A duplicate is flagged only when the nearest match's
     * personID differs from personID, which defaults to 0L.
     */
    suspend fun getPerson(
        frameBitmap: Bitmap,
        modoEsperado:  ModoImagem,
        personID: Long = 0L
    ): List<FaceRecognitionResult> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
        val preparedFace = prepareSingleFace(
            frameBitmap = frameBitmap,
            modoImagemEsperado = modoEsperado
        )

        val croppedBitmap = preparedFace.croppedBitmap
        val boundingBox = preparedFace.boundingBox

        if (preparedFace.status != FaceRecognitionStatus.VALID || croppedBitmap == null || boundingBox == null) {
            vMensagemAviso = preparedFace.feedbackMessage
            return@withContext emptyList()
        }

        try {
            val floatVector = faceNet.getFaceEmbeddingOrNull(croppedBitmap)
                ?: run {
                    vMensagemAviso = "Não foi possível alinhar o rosto"
                    return@withContext emptyList()
                }

            val threshold = getThreshold()
            val nearestPersonName = imagesVectorDB.getNearestEmbeddingPersonName(
                faceEmbeddings = floatVector,
                threshold = threshold,
                modeloAtual = faceNet.embeddingModel
            )

            Log.d(
                "CADASTRO FACIAL",
                "FaceNet resultado: ${nearestPersonName?.personID}"
            )

            Log.d("CASDASTRO FACIAL","Cadastrando personID: $personID")

            // A match with the same personID, or no match, counts as acceptance.
            if (nearestPersonName != null && nearestPersonName.personID != personID ) {
                vMensagemAviso  = "Face já cadastrada em outro funcionário"
                return@withContext emptyList()
            } else {
                vMensagemAviso = ""
                listOf(
                    FaceRecognitionResult(
                        personID = 0L,
                        personName = "Não reconhecido",
                        boundingBox = boundingBox,
                        score = 0f
                    )
                )
            }
        } finally {
            croppedBitmap.recycle()
        }
    }

    /**
     * Uses the active FaceNet model when set, otherwise the model given to the constructor. The
     * value also depends on modoVerificacao.
     */
    private fun getThreshold(): Float = FaceEmbeddingModelConfig.threshold(
        model = faceNet.embeddingModel ?: modeloReconFacial,
        modoVerificacao = modoVerificacao
    )

    /**
     * Frontal-only variant of getPerson, with the same empty-list-on-rejection contract and
     * placeholder result.
     */
    suspend fun recognizeFaces(frameBitmap: Bitmap, personID: Long): List<FaceRecognitionResult> =
        getPerson(frameBitmap, ModoImagem.FRONTAL, personID)

    /**
     * Deletes every stored embedding for this personID.
     */
    fun removeImages(personID: Long) =
        imagesVectorDB.removeFaceRecordsWithPersonID(personID)

    fun getImages(personID: Long): List<FaceImageRecord> =
        imagesVectorDB.getImages(personID)

    /**
     * Clears all stored embeddings for every person.
     */
    fun removeAll() =
        imagesVectorDB.removeAll()
}
