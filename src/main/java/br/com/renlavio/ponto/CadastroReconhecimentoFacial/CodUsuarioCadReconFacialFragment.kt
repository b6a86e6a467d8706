package br.com.renlavio.ponto.CadastroReconhecimentoFacial

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.fragment.app.Fragment

import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.R

import futura.android.mensage.br.MensagemView
import futura.android.util.br.customizacoes.KeyBoard

/**
 * First step of the face enrolment: the employee types the punch code on the keypad; a known code
 * hands the employee to the activity, which opens the camera.
 */
class CodUsuarioCadReconFacialFragment : Fragment(R.layout.cod_usuario_cad_recon_facial_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val edtCodigo = view.findViewById<EditText>(R.id.CodUsuarioCadReconFacial_edtCodigo)
        view.findViewById<KeyBoard>(R.id.CodUsuarioCadReconFacial_Keyboard)
            .setInputConnection(edtCodigo.onCreateInputConnection(EditorInfo()))
        edtCodigo.setOnEditorActionListener { _, _, _ ->
            confirmaCodigo(edtCodigo.text.toString())
            true
        }
    }

    private fun confirmaCodigo(pCodigo: String) {
        try {
            val funcionario = CadastroPontoFuncionario()
            if (pCodigo.isEmpty() || !funcionario.LoadDB(
                    "SELECT * FROM cadastro_funcionario_ponto WHERE mobile_codigo_batida = ?", arrayOf(pCodigo)
                )
            ) {
                throw Exception(getString(R.string.cad_recon_facial_codigo_invalido))
            }
            val activity = requireActivity() as CadastroReconhecimentoFacialActivity
            activity.cadastroPontoFuncionario = funcionario
            activity.onExibeCameraCadastro()
        } catch (ex: Exception) {
            MensagemView.show(activity, "" + ex.message, MensagemView.MensageTipo.AVISO)
        }
    }
}
