/*
 * Drives a three-photo face enrollment for one employee. Camera frames go through processBitmap,
 * which runs live detection and returns an overlay box. Each accepted capture goes through
 * addValidBitmapToArray, which turns it into a face record and fills the next of three slots.
 * salvarFuncionarioEFinalizar then stores the person and the three embeddings. faceRecordArray
 * stays index-aligned with imageArrayState, warnings from the image use case are relayed through
 * mensagemAviso, and held bitmaps are recycled when replaced, rejected or cleared.
 */
package br.com.renlavio.ponto.CadastroReconhecimentoFacial

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.FaceImageRecord
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ImageVectorUseCase
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.ModoImagem
import br.com.renlavio.ponto.ReconhecimentoFacial.domain.PersonUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraCadReconFacialViewModel(
    private val personUseCase: PersonUseCase,
    private val imageVectorUseCase: ImageVectorUseCase,
    private val cadastroFuncionarioReconFacialDB : CadastroFuncionarioReconFacialDB,
) : ViewModel() {

    companion object {
        private const val REQUIRED_IMAGES = 3
    }

    /**
     * Slot i holds the bitmap whose face record sits at faceRecordArray[i]; elements are written
     * in place, so filling a slot does not assign a new state value.
     */
    val imageArrayState: MutableState<Array<Bitmap?>> = mutableStateOf(arrayOfNulls<Bitmap>(REQUIRED_IMAGES))
    /**
     * Next free slot, from 0 up to REQUIRED_IMAGES; reaching 3 means all photos are captured.
     */
    val imageIndexState: MutableState<Int> = mutableStateOf(0)
    val latestBitmapState: MutableState<Bitmap?> = mutableStateOf<Bitmap?>(null)

    private val faceRecordArray = arrayOfNulls<FaceImageRecord>(REQUIRED_IMAGES)
    private val _mensagemAviso = MutableLiveData<String>("")
    val mensagemAviso: LiveData<String> get()= _mensagemAviso

    fun returnMode(): ModoImagem{
        return ModoImagem.FRONTAL
    }

    /**
     * Processa o bitmap para preview/detecção.
     *
     * onResult recebe true se pelo menos um rosto foi detectado e as
     * coordenadas do primeiro rosto para o overlay na tela.
     */
    fun processBitmap(
        bitmap: Bitmap,
        pPersonID: Long = 0L,
        onResult: (success: Boolean, boundingBox: Rect) -> Unit
    ) {
        // Recognition runs on the Default dispatcher; states and the callback are touched only
        // after switching to Main.
        viewModelScope.launch(Dispatchers.Default) {
            val results: List<ImageVectorUseCase.FaceRecognitionResult> =
                imageVectorUseCase.recognizeFaces(bitmap, pPersonID)

            withContext(Dispatchers.Main) {
                // Guarda uma cópia do último frame com rosto detectado
                if (results.isNotEmpty() && !bitmap.isRecycled) {
                    try {
                        // The previous copy is recycled before it is replaced, so at most one
                        // retained frame is held at a time.
                        latestBitmapState.value?.let(::recycleIfValid)
                        // An immutable copy is kept rather than the incoming bitmap, leaving the
                        // passed frame with the caller.
                        latestBitmapState.value = bitmap.copy(
                            bitmap.config ?: Bitmap.Config.ARGB_8888,
                            false
                        )
                    } catch (e: Exception) {
                        Log.e("ViewModel", "Erro ao copiar bitmap: ${e.message}")
                    }
                }
                _mensagemAviso.value = imageVectorUseCase.vMensagemAviso

                // With no face the overlay gets an empty Rect(0, 0, 0, 0); otherwise only the
                // first face's box is reported.
                onResult(results.isNotEmpty(), results.firstOrNull()?.boundingBox?: Rect(0, 0, 0, 0))
            }
        }
    }

    suspend fun addValidBitmapToArray(
        bitmap: Bitmap,
        cadastroPontoFuncionario: CadastroPontoFuncionario?
    ): Result<Boolean> {
        // Every early exit recycles the bitmap, so the caller must not reuse a rejected bitmap.
        if (cadastroPontoFuncionario == null || bitmap.isRecycled) {
            recycleIfValid(bitmap)
            return Result.failure(IllegalArgumentException("Funcionario invalido"))
        }

        val currentIndex = imageIndexState.value
        // Once all three slots are filled, further captures are discarded and reported as
        // complete.
        if (currentIndex >= REQUIRED_IMAGES) {
            recycleIfValid(bitmap)
            return Result.success(true)
        }

        val result = imageVectorUseCase.createCadastroFaceRecord(
            fullImage = bitmap,
            personID = cadastroPontoFuncionario.id.toLong(),
            personName = cadastroPontoFuncionario.razaoSocial,
            modoImagem = returnMode(),
        )

        val faceRecord = result.getOrNull()
        if (faceRecord == null) {
            recycleIfValid(bitmap)
            // Falls back to a fixed message when the use case left no warning text.
            val mensagem = imageVectorUseCase.vMensagemAviso.ifBlank {
                "Nao foi possivel validar essa foto"
            }
            _mensagemAviso.postValue(mensagem)
            return Result.failure(result.exceptionOrNull() ?: IllegalStateException(mensagem))
        }

        // On success the array owns the bitmap and onCleared recycles it. Example: with index 2
        // the last slot is filled, the index becomes 3 and the result is true.
        imageArrayState.value[currentIndex] = bitmap
        faceRecordArray[currentIndex] = faceRecord
        imageIndexState.value = currentIndex + 1
        _mensagemAviso.postValue("")

        return Result.success(imageIndexState.value == REQUIRED_IMAGES)
    }

    suspend fun salvarFuncionarioEFinalizar(cadastroPontoFuncionario: CadastroPontoFuncionario?): Boolean {
        return try {
            saveData(cadastroPontoFuncionario)
        }catch (erro: Exception){
            _mensagemAviso.postValue(erro.message ?: "Erro ao salvar cadastro facial")
            false
        }
    }

    // ── Salva o funcionário + 3 registros de faces ────────────
    private suspend fun saveData( cadastroPontoFuncionario: CadastroPontoFuncionario?
    ): Boolean {

        val faceRecords = faceRecordArray.filterNotNull()

        // A null employee or fewer than three records, for example after only two captures, stops
        // here before anything is written.
        if (cadastroPontoFuncionario == null || faceRecords.size != REQUIRED_IMAGES) {
            _mensagemAviso.postValue("Capture 3 fotos validas antes de finalizar")
            return false
        }

        personUseCase.addPerson(cadastroPontoFuncionario.id.toLong(), cadastroPontoFuncionario.razaoSocial)
        val listaRecord = mutableListOf<String>()
        faceRecords.forEach {

            // Each embedding is stored as a model prefix tag followed by the list's string form; a
            // null embedding becomes the text null.
            listaRecord.add("<modelo:${it.embeddingModel.prefix}>${it.faceEmbedding?.toList()}")
        }

        // Exactly one id must come back per record, in capture order, since the ids are assigned
        // to records by index below.
        val listaIDs = cadastroFuncionarioReconFacialDB.recadastrar(cadastroPontoFuncionario.id, listaRecord)

        if(listaIDs.size != REQUIRED_IMAGES){
            _mensagemAviso.postValue("Erro ao gravar as 3 faces")
            return false
        }

        listaIDs.forEachIndexed{ ind,id->
            faceRecords[ind].recordID = id
            Log.d("Inserir rosto", "ID" + faceRecords[ind].recordID)

        }
        return true
    }

    override fun onCleared() {
        // Releases the retained preview frame and every captured bitmap before the ViewModel goes
        // away.
        latestBitmapState.value?.let(::recycleIfValid)
        imageArrayState.value.forEach { bitmap ->
            bitmap?.let(::recycleIfValid)
        }
        super.onCleared()
    }

    private fun recycleIfValid(bitmap: Bitmap) {
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}
