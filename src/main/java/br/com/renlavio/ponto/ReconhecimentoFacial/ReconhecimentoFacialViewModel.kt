package br.com.renlavio.ponto.ReconhecimentoFacial

import android.app.Application
import android.content.Context
import android.graphics.Bitmap

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.ReconhecimentoFacial.data.ImagesVectorDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.PersonDB
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.PersonUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector

/**
 * State of the recognition screen: the REP, its service address and the use case that finds the
 * enrolled person nearest to a frame's face.
 */
class ReconhecimentoFacialViewModel(
    private val personUseCase: PersonUseCase,
    val imageVectorUseCase: ImageVectorUseCase
) : ViewModel() {

    constructor(application: Application) : this(PersonUseCase(PersonDB()), novoImageVectorUseCase(application))

    private val _mRepn = MutableLiveData<Repn>()
    val mRepn: LiveData<Repn> get() = _mRepn

    private var mEndPrestacaoServicoID = 0

    fun setMRepn(pRepn: Repn) {
        _mRepn.value = pRepn
    }

    fun setMEndPrestacaoServicoID(pID: Int) {
        mEndPrestacaoServicoID = pID
    }

    /**
     * The recognised face of the frame, in frame pixels: empty when there is no face or it is
     * nobody enrolled.
     */
    suspend fun recognizeFaces(bitmap: Bitmap): List<ImageVectorUseCase.FaceRecognitionResult> =
        imageVectorUseCase.getNearestPersonName(bitmap).results
}

/**
 * The use case over the REP's verification mode and recognition model.
 */
internal fun novoImageVectorUseCase(context: Context): ImageVectorUseCase {
    val repn = FuturaMobilePontoApplication.getRepn()
    return ImageVectorUseCase(
        MediapipeFaceDetector.getInstance(context.applicationContext),
        ImagesVectorDB(),
        FaceNet.getInstance(context),
        repn.mobileModoVerificacao,
        repn.mobileModeloReconFacial
    )
}
