/*
 * Runs the InsightFace conversion with a blocking progress dialog. Without network it only shows a
 * warning and returns. Otherwise it shows a non-cancelable horizontal progress dialog and starts a
 * ConversaoInsightFace task whose callback updates that dialog. On finish the dialog is replaced
 * by an alert with the task's summary, and on error by an error message.
 */
package br.com.renlavio.ponto.Admin

import android.app.Activity
import android.app.ProgressDialog

import androidx.appcompat.app.AlertDialog

import br.com.renlavio.ponto.R

import futura.android.mensage.br.MensagemView
import futura.android.util.br.FuncoesUteis

import kotlin.math.max
import kotlin.math.min

class DialogConversaoInsightFace {
    companion object {

        @JvmStatic
        fun show(activity: Activity) {
            if (!FuncoesUteis.isConnectedToNetWork(activity)) {
                MensagemView.show(activity, R.string.SemConexaoPonto, MensagemView.MensageTipo.AVISO)
                return
            }

            val progressDialog = ProgressDialog(activity)
            progressDialog.setTitle(R.string.aguarde)
            progressDialog.setMessage("Iniciando conversao InsightFace...")
            progressDialog.isIndeterminate = false
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            // Starts at 1 until the first onProgress call reports the real total.
            progressDialog.max = 1
            // The user cannot dismiss the dialog, so it stays until onFinished or onError.
            progressDialog.setCancelable(false)
            progressDialog.show()

            val task = ConversaoInsightFace(activity)
            task.setCallback(object : ConversaoInsightFace.Callback {
                override fun onProgress(current: Int, total: Int, message: String) {
                    // The max is kept at 1 or more, and progress is capped at it. For example,
                    // total 0 and current 0 give max 1 and progress 0, while current 5 with total
                    // 3 gives progress 3.
                    progressDialog.max = max(total, 1)
                    progressDialog.progress = min(current, progressDialog.max)
                    progressDialog.setMessage(message)
                }

                override fun onFinished(resumo: ConversaoInsightFace.Resumo) {
                    // If the activity is closing or gone (e.g. recreated), the dialogs are not
                    // touched.
                    if (activity.isFinishing || activity.isDestroyed) return
                    progressDialog.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle("Conversao InsightFace")
                        .setMessage(resumo.mensagemFinal())
                        .setPositiveButton("OK", null)
                        .show()
                }

                override fun onError(message: String) {
                    // Same guard as onFinished: no dialog is touched once the activity is
                    // finishing or destroyed.
                    if (activity.isFinishing || activity.isDestroyed) return
                    progressDialog.dismiss()
                    MensagemView.show(activity, message, MensagemView.MensageTipo.ERRO)
                }
            })
            // Started only after the callback is set, so no progress or result event is missed.
            task.execute()
        }
    }
}
