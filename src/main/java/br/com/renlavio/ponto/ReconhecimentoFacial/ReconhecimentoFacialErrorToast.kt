/*
 * Shows a long toast with the exception's message when face recognition fails, doing nothing if
 * the fragment has no activity.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial

import android.widget.Toast

internal class ReconhecimentoFacialErrorToast(
    private val fragment: ReconhecimentoFacialFragment,
    private val e: Exception
) {

    fun run() {
        // The application context is used, so the toast does not depend on the activity staying
        // around.
        val context = fragment.activity?.applicationContext ?: return
        Toast.makeText(
            context,
            "1 - Erro no reconhecimento facial: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}

internal fun ReconhecimentoFacialFragment.showRecognitionError(e: Exception) = ReconhecimentoFacialErrorToast(this, e).run()
