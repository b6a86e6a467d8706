/*
 * Runs a four-field PIN screen that records an employee's clock punch, opens the admin screen, or
 * opens the receipt-sending screen. Each field hands the custom keyboard and focus to the next
 * field as text arrives, and hands them back on delete. The fourth field joins the code and routes
 * it by the host activity's mode. A punch loads the employee by code, checks company and
 * permission, and opens a confirmation activity with a bundle of time, optional GPS and ids. The
 * register config, service-address id, device time and punch lock live in the view model; onResume
 * fills them and schedules a one-shot NTP check.
 */
package br.com.renlavio.ponto.RegistroManual

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import at.markushi.ui.CircleButton
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.Funcoes.AppBanner
import br.com.renlavio.ponto.Funcoes.GPSTracker
import br.com.renlavio.ponto.Funcoes.NTPServer
import br.com.renlavio.ponto.MainActivity
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.View.ActivityAdmin
import br.com.renlavio.ponto.View.ConfirmacaoBatidaActivity
import br.com.renlavio.ponto.View.EnviarMeusComprovantesActivity
import br.com.renlavio.ponto.View.EnviarRegistrosPendentesActivity
import br.com.renlavio.ponto.View.PontoBloqueioNtpActivity
import br.com.renlavio.ponto.View.RecuperarCodigoActivity
import futura.android.mensage.br.MensagemView
import futura.android.mensage.br.MensagemView.MensageTipo.AVISO
import futura.android.util.br.FuncoesUteis
import futura.android.util.br.customizacoes.CustomEditPIN
import futura.android.util.br.customizacoes.KeyBoard
import genericFutura.model.geral.CadastroEndereco
import java.util.Calendar
import java.util.Date

class RegistroManualFragment : Fragment() {
    /**
     * The inline factory builds a RegistroManualViewModel with no arguments; viewModels scopes it
     * to this fragment, so its state survives a configuration change but not the fragment's
     * removal.
     */
    private val viewModel: RegistroManualViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return RegistroManualViewModel() as T
            }
        }
    }

    /**
     * Holds the inflated layout from onCreateView until onDestroyView clears it;
     * onModoComprovante, onModoAdmin and the delayed "not found" callback check it so they do
     * nothing once the view is gone.
     */
    private var rootView: View? = null
    /**
     * Registered in onCreateView; its callback copies the pending-records screen's
     * trava_ponto_registros_pendentes extra into the view model's punch lock.
     */
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null

    internal var mAvisoShowing = false
    /**
     * The on-screen keyboard from the layout; it types into whichever field
     * updateKeyboardConnection last connected it to.
     */
    private var mKeyBoard: KeyBoard? = null
    private var mCodeOneEt: CustomEditPIN? = null
    private var mCodeTwoEt: CustomEditPIN? = null
    private var mCodeThreeEt: CustomEditPIN? = null
    private var mCodeFourEt: CustomEditPIN? = null
    /**
     * Sets a numeric password input type, then creates an InputConnection from the field with a
     * fresh EditorInfo and gives it to mKeyBoard, so key presses land in this field. Every focus
     * hop calls this before requestFocus. mKeyBoard must already be bound by startComponents, or
     * the !! throws.
     */
    fun updateKeyboardConnection(editText: EditText) {
        editText.inputType = InputType.TYPE_NUMBER_VARIATION_PASSWORD
        editText.setTextIsSelectable(true)
        val ic = editText.onCreateInputConnection(EditorInfo())
        mKeyBoard!!.setInputConnection(ic)
    }

    /**
     * Stores the device time first, then fetches NTP time off the main thread, so the comparison
     * uses the clock as it was at the call, not when NTP answers. With the defaults (empty code,
     * false) it only checks the clock and may open the block screen. A punch happens only when a
     * non-empty code and true are both passed.
     */
    private fun checkPontoBloqueioNTP(pCode: String = "", pRegistraPonto: Boolean = false) {
        viewModel.updateDeviceTime(Calendar.getInstance().time)
        object : AsyncTask<Void, Void, Date?>() {
            override fun doInBackground(vararg params: Void?): Date? {
                return NTPServer.Now()
            }

            override fun onPostExecute(ntpDateTime: Date?) {
                // The screen was left while the time was being checked.
                if (!isAdded) {
                    return
                }

                // When NTP gives no time, there is no block screen, and a code is punched as
                // without a network.
                if (ntpDateTime == null) {
                    if (pCode.isNotEmpty() && pRegistraPonto) {
                        batidaFuncionario(pCode)
                    }
                    return
                }

                // Example: device time 10:00 is stored and NTP returns 10:02, so
                // getDiferencaInMinutes gives 2, which is more than 1. The block screen opens and
                // the code is not punched. A result of exactly 1 still punches.
                if (NTPServer.getDiferencaInMinutes(ntpDateTime, viewModel.deviceTime.value!!) > 1) {
                    startActivityForResult(
                        Intent(requireContext(), PontoBloqueioNtpActivity::class.java),
                        3
                    )
                } else if (pCode.isNotEmpty() && pRegistraPonto) {
                    // Faço a batida quando valida a diferença da hora do celular com o ntp
                    batidaFuncionario(pCode)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Looks up the employee whose mobile_codigo_batida equals the code. An unknown code returns
     * silently with no message. A company mismatch or a missing permission throws; the catch below
     * logs the exception and shows its message as a warning.
     */
    fun batidaFuncionario(pCode: String) {
        try {
            val oFuncionario = CadastroPontoFuncionario()

            // Single quotes are doubled so the code stays inside the SQL literal; for example 12'4
            // becomes '12''4'.
            val sWhere = " mobile_codigo_batida = '${pCode.replace("'", "''")}'"

            val sucess = oFuncionario.LoadDB(sWhere)
            if (!sucess) return

            // The employee's company must match the register's company id (empresaInteger) in the
            // view model.
            if (!oFuncionario.empresa.equals(viewModel.mRepn.value!!.empresaInteger)) {
                throw Exception(getString(R.string.funcionario_nao_pertence_a_empresa))
            }

            // Only the two listed UtilizaPontoMobile kinds may punch here; any other value,
            // including null, is refused.
            if (oFuncionario.utilizaPontoMobile !== CadastroPontoFuncionario.UtilizaPontoMobileTipo.PONTO_MOBILE_APP_PESSOAL && oFuncionario.utilizaPontoMobile !== CadastroPontoFuncionario.UtilizaPontoMobileTipo.SOMENTE_PONTO_MOBILE) {
                throw Exception(getString(R.string.funcionario_nao_autorizado))
            }

            val vBundle = Bundle()
            vBundle.putInt("batida_funcionario_ponto_id", oFuncionario.getId()!!)
            vBundle.putLong(
                "batida_funcionario_ponto_data_hora",
                Calendar.getInstance().timeInMillis
            )
            vBundle.putBoolean("batida_funcionario_ponto_execute", true)

            // If GPS capture is on but no location is available, no latitude or longitude keys are
            // added and the settings alert shows, but the confirmation still opens. If capture is
            // off, both coordinates are 0.0.
            if (viewModel.mRepn.value!!.mobileCapturaGps) {
                //** GPS **//
                val gps = GPSTracker(context)
                if (gps.canGetLocation()) {
                    val latitude = gps.getLatitude()
                    val longitude = gps.getLongitude()

                    vBundle.putDouble("batida_funcionario_ponto_data_lat", latitude)
                    vBundle.putDouble("batida_funcionario_ponto_data_long", longitude)
                } else {
                    gps.showSettingsAlert()
                }
            } else {
                vBundle.putDouble("batida_funcionario_ponto_data_lat", 0.0)
                vBundle.putDouble("batida_funcionario_ponto_data_long", 0.0)
            }

            vBundle.putInt(
                "batida_funcionario_ponto_empresa_id",
                viewModel.mRepn.value?.empresaInteger!!
            )
            // This id is set by exibirInfoEmpresa; the !! needs that method to have reached
            // setMEndPrestacaoServicoID.
            vBundle.putInt(
                "batida_funcionario_ponto_end_prestacao_servico_id",
                viewModel.mEndPrestacaoServicoID.value!!
            )

            (activity as? MainActivity)?.let {
                it.onStopCamera()
                MainActivity.ativaTecladoBatidaManual = true
            }
            val intent = Intent(activity, ConfirmacaoBatidaActivity::class.java)
            intent.putExtras(vBundle)
            startActivityForResult(intent, 5)
        } catch (pE: Exception) {
            Log.e("PONTO", "Stack", pE)
            MensagemView.show(activity, pE.message.toString(), AVISO)
        }
    }

    /**
     * Hides the receipt-mode label; authComprovante calls it after it turns the mode off.
     */
    fun onModoComprovante() {
        if (rootView == null) return
        val tvComprovante = rootView!!.findViewById<TextView>(R.id.MainActivity_tvComprovante)
        tvComprovante?.visibility = View.GONE
    }

    /**
     * Hides the admin-mode label; authAdmin calls it on both the match and mismatch paths.
     */
    fun onModoAdmin() {
        if (rootView == null) return
        val tvAdmin = rootView!!.findViewById<TextView>(R.id.MainActivity_tvAdmin)
        tvAdmin?.visibility = View.GONE
    }

    /**
     * Binds the keyboard and the four fields and wires their listeners. It must run after
     * inflation and before onResume, which uses mCodeOneEt straight away.
     */
    private fun startComponents() {

        mKeyBoard = rootView!!.findViewById(R.id.MainActivity_Keyboard)
        mCodeOneEt = rootView!!.findViewById(R.id.MainActivity_Digito1)
        mCodeTwoEt = rootView!!.findViewById(R.id.MainActivity_Digito2)
        mCodeThreeEt = rootView!!.findViewById(R.id.MainActivity_Digito3)
        mCodeFourEt = rootView!!.findViewById(R.id.MainActivity_Digito4)

        rootView!!.findViewById<TextView>(R.id.MainActivity_esqueciMeuCodigo)
            .setOnClickListener {
                startActivity(
                    Intent(requireContext(), RecuperarCodigoActivity::class.java)
                )
            }

        rootView!!.findViewById<Button>(R.id.MainActivity_enviarMeusComprovantes)
            .setOnClickListener {
                // Receipt mode can be toggled only with a network. Toggling it also clears admin
                // mode, so after a click the two modes are never both on.
                if (!FuncoesUteis.isConnectedToNetWork(requireActivity())) {
                    MensagemView.show(
                        requireActivity(),
                        R.string.sem_internet_comprovante,
                        AVISO
                    )
                    return@setOnClickListener
                }
                val activity = activity as? MainActivity
                if (activity != null) {
                    activity.setModoComprovante(!MainActivity.isModoComprovante())
                    activity.setModoAdmin(false)
                }
            }

        // The confirm button hands off to the keyboard's own confirm handling, using the same view
        // id as mKeyBoard.
        mKeyBoard!!.findViewById<CircleButton>(R.id.button_confirm).setOnClickListener {
            val keyboard = rootView!!.findViewById<KeyBoard>(R.id.MainActivity_Keyboard)
            keyboard.callButtonConfirm()
        }

        // Delete on an empty second field moves the keyboard and focus back to the first field and
        // selects its digit, so the next key replaces it. Returning false leaves the key event
        // unconsumed, so normal delete handling still runs.
        mCodeTwoEt!!.setOnKeyListener { _: View?, keyCode: Int, _: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (mCodeTwoEt!!.text.toString().isEmpty()) {
                    updateKeyboardConnection(mCodeOneEt!!)
                    mCodeOneEt!!.requestFocus()
                    mCodeOneEt!!.selectAll()
                }
            }
            false
        }

        mCodeThreeEt!!.setOnKeyListener { _: View?, keyCode: Int, _: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (mCodeThreeEt!!.text.toString().isEmpty()) {
                    updateKeyboardConnection(mCodeTwoEt!!)
                    mCodeTwoEt!!.requestFocus()
                    mCodeTwoEt!!.selectAll()
                }
            }
            false
        }

        // The fourth field only steps back; it has no forward hop because its text watcher submits
        // the code instead.
        mCodeFourEt!!.setOnKeyListener { _: View?, keyCode: Int, _: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (mCodeFourEt!!.text.toString().isEmpty()) {
                    updateKeyboardConnection(mCodeThreeEt!!)
                    mCodeThreeEt!!.requestFocus()
                    mCodeThreeEt!!.selectAll()
                }
            }
            false
        }

        mCodeOneEt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Any text in the first field moves input to the second. The reset's setText("") fires
            // this watcher with empty text, and the isNotEmpty check keeps that from hopping
            // forward.
            override fun afterTextChanged(editable: Editable?) {
                if (mCodeOneEt!!.text.toString().isNotEmpty()) {
                    updateKeyboardConnection(mCodeTwoEt!!)
                    mCodeTwoEt!!.requestFocus()
                }
            }
        })

        mCodeTwoEt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (mCodeTwoEt!!.text.toString().isNotEmpty()) {
                    updateKeyboardConnection(mCodeThreeEt!!)
                    mCodeThreeEt!!.requestFocus()
                }
            }
        })

        mCodeThreeEt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (mCodeThreeEt!!.text.toString().isNotEmpty()) {
                    updateKeyboardConnection(mCodeFourEt!!)
                    mCodeFourEt!!.requestFocus()
                }
            }
        })

        mCodeFourEt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // The reset below fires this watcher again with length 0, and this check keeps
                // that from submitting a second time.
                if ((editable?.length ?: 0) > 0) {
                    // The leading "" makes these joins string concatenation. For example, fields
                    // holding 1, 2, 3 and 4 give "1234".
                    val code = ("" + mCodeOneEt!!.text
                            + mCodeTwoEt!!.text
                            + mCodeThreeEt!!.text
                            + mCodeFourEt!!.text)

                    // Admin mode is checked first, so it wins if both mode flags are set.
                    when {
                        MainActivity.isModoAdmin() -> {
                            authAdmin(code)
                        }

                        MainActivity.isModoComprovante() -> {
                            authComprovante(code)
                        }

                        else -> {
                            // While punching is locked, the code is dropped and the
                            // pending-records screen opens instead, through the result launcher.
                            if (viewModel.travarBatida.value!!) {
                                // if favor enviar as batidas

                                val vEnviarRegistros = Intent(
                                    requireContext(),
                                    EnviarRegistrosPendentesActivity::class.java
                                )
                                activityResultLauncher!!.launch(vEnviarRegistros)
                            } else if (FuncoesUteis.isConnectedToNetWork(requireActivity())) {
                                // With a network, the punch waits for the NTP comparison; without
                                // one, it is recorded at once using only the device clock.
                                checkPontoBloqueioNTP(code, true)
                            } else {
                                batidaFuncionario(code)
                            }
                        }
                    }

                    // The fields clear right after routing, whatever the outcome, even while an
                    // NTP check is still pending, since the code was already copied into a string.
                    mCodeOneEt!!.setText("")
                    mCodeTwoEt!!.setText("")
                    mCodeThreeEt!!.setText("")
                    mCodeFourEt!!.setText("")

                    // Returns the keyboard and focus to the first field, ready for the next code.
                    updateKeyboardConnection(mCodeOneEt!!)
                    mCodeOneEt!!.requestFocus()
                }
            }
        })
    }

    /**
     * FragActive is false while paused and true from onResume on; isFragActive exposes it.
     */
    override fun onPause() {
        super.onPause()
        FragActive = false
    }

    /**
     * Reloads the register config from the application first, so the compare uses the current
     * admin password. Either way, admin mode is turned off and its label is hidden; only a match
     * opens ActivityAdmin, and a wrong code gives no message.
     */
    private fun authAdmin(pCode: String) {
        try {
            viewModel.setMRepn(FuturaMobilePontoApplication.getRepn()!!)

            if (pCode == viewModel.mRepn.value!!.senhaAdminDecriptografada) {
                val activity = activity as? MainActivity
                activity!!.setModoAdmin(false)
                onModoAdmin()
                startActivity(
                    Intent(
                        requireContext(),
                        ActivityAdmin::class.java
                    )
                )
            } else {
                val activity = activity as? MainActivity
                activity!!.setModoAdmin(false)
                onModoAdmin()
            }
        } catch (pE: Exception) {
            Toast.makeText(requireContext(), pE.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On success or on an unknown code, receipt mode is turned off and its label hidden at the
     * end. When the permission check throws, the catch skips those steps and the mode stays on.
     */
    private fun authComprovante(pCode: String) {
        try {
            val oFuncionario = CadastroPontoFuncionario()
            val sWhere = " mobile_codigo_batida = '${pCode.replace("'", "''")}'"

            val sucess = oFuncionario.LoadDB(sWhere)

            if (sucess) {
                if (oFuncionario.utilizaPontoMobile !== CadastroPontoFuncionario.UtilizaPontoMobileTipo.PONTO_MOBILE_APP_PESSOAL && oFuncionario.utilizaPontoMobile !== CadastroPontoFuncionario.UtilizaPontoMobileTipo.SOMENTE_PONTO_MOBILE) {
                    throw Exception(
                        getString(R.string.funcionario_nao_autorizado)
                    )
                }

                val vEnviarComprovantes =
                    Intent(requireContext(), EnviarMeusComprovantesActivity::class.java)
                vEnviarComprovantes.putExtra("funcionario_id", oFuncionario.getId()!!)
                vEnviarComprovantes.putExtra("funcionario_razao", oFuncionario.razaoSocial)
                // A null or blank email is sent as an empty string; for example, "  " becomes null
                // through ifBlank and then "".
                val email = oFuncionario.email?.let {
                    it.ifBlank { null }
                } ?: ""
                vEnviarComprovantes.putExtra("funcionario_email", email)
                startActivityForResult(vEnviarComprovantes, 1)
            } else {
                // entra aqui o codigo inválido
                rootView!!.findViewById<View>(R.id.MainActivity_DigitacaoCodigo).visibility =
                    View.GONE
                // An unknown code swaps the input for the "not found" panel; the handler below
                // swaps them back.
                rootView!!.findViewById<View>(R.id.MainActivity_LinearCodigoNaoEncontrado).visibility =
                    View.VISIBLE
                // The "code not found" panel replaces the input for 1000 ms, then the input comes
                // back, unless the view is gone by then.
                Handler(Looper.getMainLooper()).postDelayed({
                    rootView?.findViewById<View>(R.id.MainActivity_LinearCodigoNaoEncontrado)?.visibility =
                        View.GONE
                    rootView?.findViewById<View>(R.id.MainActivity_DigitacaoCodigo)?.visibility =
                        View.VISIBLE
                }, 1000)
            }
            val activity = activity as? MainActivity
            activity!!.setModoComprovante(false)
            onModoComprovante()
        } catch (pE: Exception) {
            MensagemView.show(requireActivity(), pE.message ?: "Erro desconhecido", AVISO)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The callback changes the lock only when the result is RESULT_OK and the extra is
        // present; any other result leaves the lock as it was.
        activityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val data = result.data

                if (result.resultCode == Activity.RESULT_OK) {
                    if (data != null && data.extras != null) {
                        if (data.extras!!
                                .containsKey("trava_ponto_registros_pendentes")
                        ) {
                            viewModel.setTravarBatida(
                                data.getBooleanExtra(
                                    "trava_ponto_registros_pendentes",
                                    false
                                )
                            )
                        }
                    }
                }
            }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_rep_register, container, false)
        return rootView
    }

    /**
     * Hides the system soft keyboard and connects the custom keyboard to the first field. Keeps
     * the screen on and shows company info, which also fills mRepn. Then it schedules the NTP
     * check and clears the punch lock.
     */
    override fun onResume() {
        super.onResume()
        FragActive = true

        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        updateKeyboardConnection(mCodeOneEt!!)
        FuncoesUteis.fecharTeclado(requireActivity(), mCodeOneEt)
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        AppBanner.exibirBannerDev(requireActivity())
        exibirInfoEmpresa()

        startTimer()
        viewModel.setTravarBatida(false)

        // exibirInfoEmpresa returns before setting mRepn when the register id is null or 0, so the
        // config is loaded here instead.
        if (viewModel.mRepn.value == null) {
            viewModel.setMRepn(FuturaMobilePontoApplication.getRepn()!!)
        }

        // When facial recognition is on, camera handling is handed to the host; the !! needs the
        // host to be MainActivity.
        if (viewModel.mRepn.value!!.mobileBatidaReconFacial) {
            val activity = activity as? MainActivity
            activity!!.onCameraGerenciamento()
        }

        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocusedView = requireActivity().currentFocus
        if (currentFocusedView != null) {
            imm.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }
    }

    /**
     * Posts one check, 1000 ms later, not a repeating timer; it passes no code, so it can only
     * open the block screen. Handler() binds to the calling thread's looper, which is the main
     * thread when called from onResume.
     */
    fun startTimer() {
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                checkPontoBloqueioNTP()
            }
        }, 1000)
    }

    /**
     * Returns early and leaves the company labels untouched when the register id or company id is
     * null or 0. The service address is the register's own address id when set; otherwise it is
     * the company's address of type FATURA. Any exception shows as a toast.
     */
    private fun exibirInfoEmpresa() {
        try {
            val vRepn: Repn = FuturaMobilePontoApplication.getRepn()

            if (vRepn.id == null || vRepn.id == 0) {
                return
            }

            viewModel.setMRepn(vRepn)

            val empresaInteger = viewModel.mRepn.value!!.empresaInteger
            if (empresaInteger == null || empresaInteger == 0) {
                return
            }

            val vCadastroEmpresa = CadastroPontoEmpresa()
            val vEndPrestacaoServico = CadastroPontoEndereco()

            var sWhere = " _id = " + empresaInteger

            vCadastroEmpresa.LoadDB(sWhere)

            val tvCliRazaoSocial =
                rootView!!.findViewById<TextView>(R.id.MainActivity_tvEmpresaRazaoSocial)
            tvCliRazaoSocial.text = vCadastroEmpresa.razaoSocial
            tvCliRazaoSocial.visibility = View.VISIBLE

            val tvCliCNPJ = rootView!!.findViewById<TextView>(R.id.MainActivity_tvEmpresaCNPJ)
            tvCliCNPJ.text = vCadastroEmpresa.cnpjCPF
            tvCliCNPJ.visibility = View.VISIBLE

            val endPrestacaoServicoInteger = viewModel.mRepn.value!!.endPrestacaoServicoInteger
            if (endPrestacaoServicoInteger == null || endPrestacaoServicoInteger == 0) {
                val iTipoEndereco: Int = CadastroEndereco.CadastroEnderecoTipo.FATURA.ordinal

                // The address type is matched by enum ordinal, so the query depends on the order
                // of CadastroEnderecoTipo. Example: company 7 gives " fk_cadastro = 7 and
                // tipo_endereco = " followed by FATURA's ordinal.
                sWhere = (" fk_cadastro = " + empresaInteger
                        + " and tipo_endereco = " + iTipoEndereco)
                vEndPrestacaoServico.LoadDB(sWhere)
                // If no address row gives an id, the !! throws, the catch shows a toast and the
                // address label stays as it was.
                viewModel.setMEndPrestacaoServicoID(vEndPrestacaoServico.id!!)
                val tvEndereco =
                    rootView!!.findViewById<TextView>(R.id.MainActivity_tvEndPrestacaoServico)
                tvEndereco.text = vEndPrestacaoServico.enderecoCompleto
                tvEndereco.visibility = View.VISIBLE
            } else {
                sWhere = " _id = " + endPrestacaoServicoInteger
                vEndPrestacaoServico.LoadDB(sWhere)
                viewModel.setMEndPrestacaoServicoID(vEndPrestacaoServico.id!!)
                val tvEndereco =
                    rootView!!.findViewById<TextView>(R.id.MainActivity_tvEndPrestacaoServico)
                tvEndereco.text = vEndPrestacaoServico.enderecoCompleto
                tvEndereco.visibility = View.VISIBLE
            }
        } catch (pE: Exception) {
            Toast.makeText(requireContext(), pE.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * startComponents runs here so every field reference is bound before the first onResume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startComponents()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocusedView = requireActivity().currentFocus
        if (currentFocusedView != null) {
            imm.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }
    }

    /**
     * Clearing rootView makes the mode methods and any pending delayed callback find no view to
     * change.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        rootView = null
    }

    companion object {
        /**
         * Lives in the companion object, so one flag is shared by every instance of this fragment.
         */
        private var FragActive = false

        fun isFragActive(): Boolean {
            return FragActive
        }
    }
}
