/*
 * Shows an error dialog with an OK button. The title and message travel in the fragment arguments,
 * so they survive recreation. On dismissal, it gives focus back to the given view and answers the
 * optional callback. The callback is stored in a fragment-scoped AlertViewModel when the fragment
 * attaches.
 */
package br.com.syrotix.view.fragment.dialog.common

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.syrotix.architecture.SuspendableCallback
import br.com.syrotix.extensions.fragArguments
import br.com.syrotix.genericmodel.R
import br.com.syrotix.view.BaseDialogFragment
import br.com.syrotix.viewmodel.AlertViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** An error message with OK; the caller's view gets the focus back when it closes. */
class ErrorDialogFragment : BaseDialogFragment() {

    /**
     * The factory builds a plain AlertViewModel; viewModels keeps one instance per fragment across
     * recreation.
     */
    private val alertViewModel: AlertViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AlertViewModel() as T
        }
    }

    companion object {

        private const val TITLE = "title"
        private const val MESSAGE = "message"

        fun newInstance(
            title: String,
            message: String,
            focusView: View?,
            completionCallback: SuspendableCallback<Unit>? = null
        ): ErrorDialogFragment {
            val dialog = ErrorDialogFragment()
            with(dialog.fragArguments()) {
                putString(TITLE, title)
                putString(MESSAGE, message)
            }
            dialog.focusView = focusView
            // Defers setting the callback until attach, when the fragment's view model can be
            // reached.
            dialog.onAttach = {
                dialog.alertViewModel.completionCallback = completionCallback
            }
            return dialog
        }
    }

    private var focusView: View? = null

    /**
     * The title falls back to R.string.erro when missing or empty, and a tap outside does not
     * close the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = MaterialAlertDialogBuilder(
        requireContext()
    )
        .setTitle(fragArguments().getString(TITLE, null).orEmpty().ifEmpty { getString(R.string.erro) })
        .setMessage(fragArguments().getString(MESSAGE, null))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.ok, null)
        .create().apply { setCanceledOnTouchOutside(false) }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Skipped once state is saved, so focus and the callback fire only on a close with live
        // state; SuspendableCallback ignores repeated answers.
        if (!isStateSaved) {
            focusView?.requestFocus()
            alertViewModel.completionCallback?.invoke(Unit)
        }
    }
}
