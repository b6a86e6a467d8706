/*
 * Shows a message with a single OK button and reports completion through a callback held in a view
 * model, so it outlives a recreated fragment. Both the button and any other close invoke it with
 * Unit, and the dismissed flag keeps the click's own dismissal from invoking it again.
 */
package br.com.syrotix.view.fragment.dialog.common

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.syrotix.architecture.SuspendableCallback
import br.com.syrotix.extensions.fragArguments
import br.com.syrotix.genericmodel.R
import br.com.syrotix.view.BaseDialogFragment
import br.com.syrotix.viewmodel.AlertViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AlertDialogFragment : BaseDialogFragment() {

    /**
     * The factory ignores modelClass and always builds an AlertViewModel; the cast holds because
     * only this type is requested.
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
            completionCallback: SuspendableCallback<Unit>? = null
        ): AlertDialogFragment {
            val dialog = AlertDialogFragment()
            with(dialog.fragArguments()) {
                putString(TITLE, title)
                putString(MESSAGE, message)
            }
            // Deferred to attach because the view model cannot be reached before the fragment is
            // attached.
            dialog.onAttach = {
                dialog.alertViewModel.completionCallback = completionCallback
            }
            return dialog
        }
    }

    /**
     * Set before the callback, so the onDismiss that follows the click skips it.
     */
    var dismissed = false

    override fun onCreateDialog(savedInstanceState: Bundle?) = MaterialAlertDialogBuilder(
        requireContext()
    )
        .setTitle(fragArguments().getString(TITLE, null))
        .setMessage(fragArguments().getString(MESSAGE, null))
        .setPositiveButton(R.string.ok) { _, _ ->
            dismissed = true
            alertViewModel.completionCallback?.invoke(Unit)
        }
        .create().apply {
            // A tap outside does not close it; the back key still does.
            setCanceledOnTouchOutside(false)
            // The base key listener is never installed here, and returning false leaves back to
            // the dialog's default cancel, which ends in onDismiss.
            setOnKeyListener { _, _, _ -> false }
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Closed without the button: the caller still gets its completion
        if (!isStateSaved && !dismissed) {
            // Skipped when state is saved, as when the dialog is torn down for recreation, so that
            // close is not reported as the user's.
            alertViewModel.completionCallback?.invoke(Unit)
        }
    }

}
