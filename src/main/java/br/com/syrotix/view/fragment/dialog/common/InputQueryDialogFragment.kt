/*
 * Shows a message above a text field and reports the outcome to a SuspendableCallback kept in a
 * fragment-scoped ViewModel, so the callback survives the fragment being recreated. newInstance
 * puts the message in the arguments and hands the callback over once the fragment attaches, and
 * onCreateDialog builds the alert from both.
 */
package br.com.syrotix.view.fragment.dialog.common

import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import br.com.syrotix.architecture.SuspendableCallback
import br.com.syrotix.extensions.fragArguments
import br.com.syrotix.genericmodel.R
import br.com.syrotix.view.BaseDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Asks for a text: OK answers what was typed, any other close answers null. */
class InputQueryDialogFragment : BaseDialogFragment() {

    class InputQueryViewModel : ViewModel() {
        var callback: SuspendableCallback<String?>? = null
    }

    private val viewModel: InputQueryViewModel by viewModels()

    companion object {

        private const val MESSAGE = "message"

        fun newInstance(message: String, callback: SuspendableCallback<String?>): InputQueryDialogFragment {
            val dialog = InputQueryDialogFragment()
            dialog.fragArguments().putString(MESSAGE, message)
            // The ViewModel can only be reached once the fragment is attached, so the callback is
            // stored from the attach hook.
            dialog.onAttach = {
                dialog.viewModel.callback = callback
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        val input = EditText(requireContext())
        return MaterialAlertDialogBuilder(requireContext())
            .setMessage(fragArguments().getString(MESSAGE, null))
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> viewModel.callback?.invoke(input.text.toString()) }
            .setNegativeButton(R.string.cancelar, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // While state is being saved, the dismissal comes from a recreation rather than the user,
        // so nothing is reported and the recreated dialog keeps the callback.
        if (!isStateSaved) viewModel.callback?.invoke(null)
    }
}
