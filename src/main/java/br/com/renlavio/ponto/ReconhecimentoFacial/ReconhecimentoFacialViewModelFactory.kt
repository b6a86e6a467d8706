/*
 * Builds the recognition ViewModel from a person use case and an image-vector use case. These are
 * assembled from new DB objects, the face-detector and FaceNet singletons, and the verification
 * mode and recognition model read from the application's repn object. create calls
 * requireContext(), so it only succeeds while the fragment is attached to a context.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.ReconhecimentoFacial.data.ImagesVectorDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.PersonDB
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.PersonUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.embeddings.FaceNet
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.face_detection.MediapipeFaceDetector

class ReconhecimentoFacialViewModelFactory (
    private val fragment: ReconhecimentoFacialFragment
) : ViewModelProvider.Factory {

    /**
     * Needed because the result is cast to T without a check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val personUseCase = PersonUseCase(PersonDB())
        val repn = FuturaMobilePontoApplication.getRepn()

        // The detector gets the application context, while FaceNet gets the fragment's context.
        val imageVectorUseCase = ImageVectorUseCase(
            mediapipeFaceDetector = MediapipeFaceDetector.getInstance(fragment.requireContext().applicationContext),
            imagesVectorDB = ImagesVectorDB(),
            faceNet = FaceNet.getInstance(fragment.requireContext()),
            modoVerificacao = repn.mobileModoVerificacao,
            modeloReconFacial = repn.mobileModeloReconFacial
        )

        // Whatever modelClass is requested, this returns a ReconhecimentoFacialViewModel.
        return ReconhecimentoFacialViewModel(personUseCase, imageVectorUseCase) as T
    }
}
