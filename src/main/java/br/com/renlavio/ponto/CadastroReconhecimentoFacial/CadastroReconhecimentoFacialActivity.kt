/*
 * Holds two fragments from the layout. The employee-code fragment is shown first and the camera
 * fragment is hidden. onExibeCameraCadastro swaps them, flushes the transaction, and then prepares
 * and starts the camera. When launched with a funcionarioID extra, the activity loads that
 * employee record and jumps straight to the camera once the window has been laid out.
 */
package br.com.renlavio.ponto.CadastroReconhecimentoFacial

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.WindowManager

import br.com.renlavio.ponto.Activity.BaseActivityPonto
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.R

class CadastroReconhecimentoFacialActivity : BaseActivityPonto() {
    private lateinit var mFragmentCamera : CameraCadReconFacialFragment
    private lateinit var mFragmentFuncionario : CodUsuarioCadReconFacialFragment
    /**
     * Stays null unless a funcionarioID extra was given.
     */
    var cadastroPontoFuncionario: CadastroPontoFuncionario? = null
    fun finaliza() = finish()

    override fun getLayoutId() = R.layout.cad_recon_facial_activity

    fun onExibeCameraCadastro() {
        // A hidden employee fragment means the swap already happened, so repeated calls do not
        // start the camera again.
        if (mFragmentFuncionario.isHidden)
            return
        supportFragmentManager
            .beginTransaction()
            .hide(mFragmentFuncionario)
            .show(mFragmentCamera)
            .commit()
        // Runs the commit right away, so the camera fragment is shown before its data, overlay and
        // camera are set up.
        supportFragmentManager.executePendingTransactions()
        mFragmentCamera.updateDados()
        mFragmentCamera.setOverlay()
        mFragmentCamera.startCamera()
        findViewById<View>(R.id.toolbar)
            .visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu) = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Both fragments must be declared in the layout; the non-null assertion throws if either
        // is missing.
        mFragmentFuncionario = (supportFragmentManager.findFragmentById(R.id.CadReconFacialActivity_fragFunc) as CodUsuarioCadReconFacialFragment?)!!
        mFragmentCamera = (supportFragmentManager.findFragmentById(R.id.CadReconFacialActivity_fragCamera) as CameraCadReconFacialFragment?)!!
        // Only on a fresh start; after recreation the fragment manager restores which fragment was
        // hidden.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .hide(mFragmentCamera)
                .show(mFragmentFuncionario)
                .commitNowAllowingStateLoss()
        }

        val funcionarioID = intent.getIntExtra("funcionarioID", -1) // -1 é o valor padrão

        // Verifica se o ID não é o valor padrão para tomar alguma ação
        if (funcionarioID != -1) {
            realizarAcaoComFuncionario(funcionarioID)
        }
    }

    private fun realizarAcaoComFuncionario(funcionarioID: Int) {
        cadastroPontoFuncionario = CadastroPontoFuncionario()
        // Loads the employee record whose _id equals the received ID.
        cadastroPontoFuncionario!!.LoadDB(" _id = '$funcionarioID'")

        // Abre a câmera de cadastro depois que a tela estiver pronta
        // Deferred until the view is laid out, and skipped if the activity closed in the meantime.
        window.decorView.post {
            if(!isFinishing && !isDestroyed)
                onExibeCameraCadastro()
        }
    }
}
