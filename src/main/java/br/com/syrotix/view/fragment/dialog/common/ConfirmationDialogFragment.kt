/*
 * Asks a yes/no question and returns the answer through a callback held in a view model, set after
 * attach by newInstance. The positive button answers YES, the negative answers NO, and any other
 * close, such as back or a tap outside, also answers NO. The dismissed flag keeps a button's own
 * dismissal from answering a second time.
 */
package br.com.syrotix.view.fragment.dialog.common

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.syrotix.architecture.SuspendableCallback
import br.com.syrotix.architecture.UserConfirmation
import br.com.syrotix.extensions.fragArguments
import br.com.syrotix.genericmodel.R
import br.com.syrotix.view.BaseDialogFragment
import br.com.syrotix.viewmodel.ConfirmationViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ConfirmationDialogFragment : BaseDialogFragment() {

    /**
     * The factory ignores modelClass and always builds a ConfirmationViewModel.
     */
    private val confirmationViewModel: ConfirmationViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ConfirmationViewModel() as T
        }
    }

    companion object {

        private const val TITLE = "title"
        private const val MESSAGE = "message"

        fun newInstance(
            title: String,
            message: String,
            confirmationCallback: SuspendableCallback<UserConfirmation>
        ): ConfirmationDialogFragment {
            val dialog = ConfirmationDialogFragment()
            with(dialog.fragArguments()) {
                putString(TITLE, title)
                putString(MESSAGE, message)
            }
            // Deferred to attach because the view model cannot be reached earlier; after
            // recreation the view model still holds the callback.
            dialog.onAttach = {
                dialog.confirmationViewModel.confirmationCallback = confirmationCallback
            }
            return dialog
        }
    }

    /**
     * Set by either button before the callback, so the onDismiss that follows skips the NO
     * fallback.
     */
    var dismissed = false

    /**
     * Unlike AlertDialogFragment, back and a tap outside are left to the dialog defaults and both
     * cancel it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = MaterialAlertDialogBuilder(
        requireContext()
    )
        .setTitle(fragArguments().getString(TITLE, null))
        .setMessage(fragArguments().getString(MESSAGE, null))
        .setPositiveButton(R.string.sim) { _, _ ->
            dismissed = true
            confirmationViewModel.confirmationCallback?.invoke(UserConfirmation.YES)
        }
        .setNegativeButton(R.string.nao) { _, _ ->
            dismissed = true
            confirmationViewModel.confirmationCallback?.invoke(UserConfirmation.NO)
        }
        .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Closed without a button counts as a refusal
        if (!isStateSaved && !dismissed) {
            // Skipped when state is saved, so a teardown for recreation does not answer NO on the
            // user's behalf.
            confirmationViewModel.confirmationCallback?.invoke(UserConfirmation.NO)
        }
    }

}
