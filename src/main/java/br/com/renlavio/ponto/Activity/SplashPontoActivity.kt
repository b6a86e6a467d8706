/*
 * Shows an animated splash screen while ReconhecimentoBootstrapper.preload runs in the lifecycle
 * coroutine scope, copying each of its status messages into the status text, and then opens
 * MainActivity and finishes itself. If the preload ends while the activity is below STARTED, the
 * request is stored in pendingOpenMain and carried out by the next onResume. The navigating flag
 * lets the opening happen at most once. Pressing back sends the whole task to the background
 * instead of finishing the splash.
 */
package br.com.renlavio.ponto.Activity

import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import br.com.renlavio.ponto.MainActivity
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.usecase.ReconhecimentoBootstrapper

import futura.android.util.br.FuncoesUteis

import kotlinx.coroutines.launch

class SplashPontoActivity : AppCompatActivity() {
    private lateinit var statusText: TextView
    /**
     * Set once openMainActivity has started MainActivity, so a second request from onResume or the
     * preload is ignored.
     */
    private var navigating = false
    /**
     * True when the preload finished while the activity was not visible, so onResume performs the
     * navigation.
     */
    private var pendingOpenMain = false
    companion object {
        private const val TAG = "SplashPontoActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FuncoesUteis.setTheme(this)
        setContentView(R.layout.activity_splash_ponto)
        statusText = findViewById(R.id.SplashPontoActivity_status)

        startClockAnimation()

        // Back moves the task behind other apps rather than finishing this activity, so the
        // preload coroutine in lifecycleScope is not cancelled by the back press.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    moveTaskToBack(true)
                }
            }
        )

        startPreload()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // The clock animation is started here as well as in onCreate, so it is started again every
        // time the screen returns.
        startClockAnimation()

        if (pendingOpenMain) {
            openMainActivity()
        }
    }

    private fun startPreload() {
        lifecycleScope.launch {
            statusText.text = "Carregando configurações"
            val resultado = ReconhecimentoBootstrapper.preload(this@SplashPontoActivity) { mensagem ->
                statusText.text = mensagem
            }
            // A failed or partial preload does not stop startup: it is only logged, and
            // MainActivity opens just as on success.
            if (!resultado.success) {
                Log.w(TAG, "Pré-carregamento facial parcial: ${resultado.message}")
                statusText.text = "Abrindo ponto"
            }
            requestOpenMainActivity()
        }
    }

    private fun requestOpenMainActivity() {
        // Starting the next activity only when STARTED avoids navigating from the background;
        // otherwise the request waits for onResume.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            openMainActivity()
        } else {
            pendingOpenMain = true
        }
    }

    private fun openMainActivity() {
        // Returns early when navigation already happened or the activity is closing, so
        // MainActivity is never started twice.
        if (navigating || isFinishing || isDestroyed) return
        navigating = true
        pendingOpenMain = false

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun startClockAnimation() {
        val clockDrawable = findViewById<ImageView>(R.id.SplashPontoActivity_clock).drawable
        (clockDrawable as? Animatable)?.start()
    }

    private fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            // Hidden bars reappear briefly when the user swipes from the screen edge.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}
