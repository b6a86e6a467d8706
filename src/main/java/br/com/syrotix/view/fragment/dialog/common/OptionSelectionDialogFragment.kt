/*
 * Lists the given options in a Material alert and reports the tapped index, or null on dismissal,
 * to a SuspendableCallback kept in a fragment-scoped ViewModel. newInstance stores the options as
 * a string array argument and sets the callback once the fragment attaches, and onCreateDialog
 * reads the array back.
 */
package br.com.syrotix.view.fragment.dialog.common

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import br.com.syrotix.architecture.SuspendableCallback
import br.com.syrotix.extensions.fragArguments
import br.com.syrotix.genericmodel.R
import br.com.syrotix.view.BaseDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A list of options: a tap answers its index, any other close answers null. */
class OptionSelectionDialogFragment : BaseDialogFragment() {

    class OptionSelectionViewModel : ViewModel() {
        var callback: SuspendableCallback<Int?>? = null
    }

    private val viewModel: OptionSelectionViewModel by viewModels()

    companion object {

        private const val OPTIONS = "options"

        fun newInstance(options: List<String>, callback: SuspendableCallback<Int?>): OptionSelectionDialogFragment {
            val dialog = OptionSelectionDialogFragment()
            dialog.fragArguments().putStringArray(OPTIONS, options.toTypedArray())
            dialog.onAttach = {
                dialog.viewModel.callback = callback
            }
            return dialog
        }
    }

    /**
     * The index is the position in the options list, 0 for the first.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = MaterialAlertDialogBuilder(requireContext())
        .setItems(fragArguments().getStringArray(OPTIONS)) { _, which -> viewModel.callback?.invoke(which) }
        .setNegativeButton(R.string.cancelar, null)
        .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Skipped while state is saved, as on a recreation, so the callback kept in the ViewModel
        // is not answered early.
        if (!isStateSaved) viewModel.callback?.invoke(null)
    }
}
