/*
 * Holds the manual punch screen's state as LiveData: the REP, the device time, the service address
 * id and a punch lock flag. Each value is exposed read-only and changed only through its setter.
 */
package br.com.renlavio.ponto.RegistroManual

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import br.com.renlavio.ponto.Cadastro.Repn
import java.util.Date

/**
 * State of the manual punch screen. Setters write at once (setValue), since the fragment reads
 * each value right after setting it.
 */
class RegistroManualViewModel : ViewModel() {
    private val _mRepn = MutableLiveData<Repn>()
    val mRepn: LiveData<Repn> get() = _mRepn

    private val _deviceTime = MutableLiveData<Date>()
    val deviceTime: LiveData<Date> get() = _deviceTime

    private val _mEndPrestacaoServicoID = MutableLiveData<Int>()
    val mEndPrestacaoServicoID: LiveData<Int> get() = _mEndPrestacaoServicoID

    /**
     * Starts false, so a fresh screen is unlocked. The other values stay null until set.
     */
    private val _travarBatida = MutableLiveData(false)
    val travarBatida: LiveData<Boolean> get() = _travarBatida

    /**
     * setValue must be called on the main thread, so calling any of these setters from a
     * background thread throws.
     */
    fun setMRepn(pRepn: Repn) {
        _mRepn.value = pRepn
    }

    fun updateDeviceTime(pData: Date) {
        _deviceTime.value = pData
    }

    fun setMEndPrestacaoServicoID(pId: Int) {
        _mEndPrestacaoServicoID.value = pId
    }

    fun setTravarBatida(pTravar: Boolean) {
        _travarBatida.value = pTravar
    }
}
