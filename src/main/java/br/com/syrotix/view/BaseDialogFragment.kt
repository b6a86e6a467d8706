/*
 * Base dialog fragment that hides the soft keyboard on every way of closing, runs an optional hook
 * right after attach, and swaps the default back-key handling for one gated by isCancellable.
 * observeBaseUserEvents links a set of user events to the common dialogs: each event opens a new
 * dialog in the parent fragment manager, and the awaitable ones hand over a callback that the
 * opened dialog invokes with the user's answer. Subclasses that build their dialog without calling
 * super.onCreateDialog lose the back-key handling.
 */
package br.com.syrotix.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import br.com.syrotix.architecture.BaseUserObservableEvents
import br.com.syrotix.architecture.EventObserver
import br.com.syrotix.architecture.SuspendableEventObserver
import br.com.syrotix.extensions.errorMessage
import br.com.syrotix.extensions.hideSoftInput
import br.com.syrotix.genericmodel.R
import br.com.syrotix.view.fragment.dialog.common.AlertDialogFragment
import br.com.syrotix.view.fragment.dialog.common.ConfirmationDialogFragment
import br.com.syrotix.view.fragment.dialog.common.ErrorDialogFragment
import br.com.syrotix.view.fragment.dialog.common.InputQueryDialogFragment
import br.com.syrotix.view.fragment.dialog.common.OptionSelectionDialogFragment

open class BaseDialogFragment : DialogFragment() {

    /**
     * Run after super.onAttach, so the code it runs can reach view models; it is a plain field, so
     * a fragment recreated by the system has it null.
     */
    var onAttach: (() -> Unit)? = null

    /**
     * Separate from DialogFragment's own isCancelable flag and read only by the back-key listener
     * below.
     */
    open val isCancellable = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttach?.invoke()
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The back key is always consumed; it closes the dialog only when cancellable
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                if (isCancellable) {
                    // The hook runs before dismiss; dismiss is used rather than cancel, so
                    // onCancel does not run for back presses.
                    onCancelDialogFragment()
                    dismiss()
                }
                return@setOnKeyListener true
            }
            // Other keys, and the back key-down, fall through to the dialog's default handling.
            false
        }
        return dialog
    }

    /**
     * Hook for subclasses, called only from the back-key path above; the base does nothing.
     */
    open fun onCancelDialogFragment() {

    }

    /**
     * Hides the keyboard before super.dismiss, while the dialog is still showing.
     */
    override fun dismiss() {
        hideSoftInput()
        super.dismiss()
    }


    /**
     * onDismiss and onCancel hide it too, covering closes that bypass dismiss(), such as a cancel
     * by touch outside.
     */
    override fun onDismiss(dialog: DialogInterface) {
        hideSoftInput()
        super.onDismiss(dialog)
    }

    override fun onCancel(dialog: DialogInterface) {
        hideSoftInput()
        super.onCancel(dialog)
    }

    /**
     * Uses the dialog window's focused view, possibly null; requireContext() needs the fragment
     * attached when this runs.
     */
    protected fun hideSoftInput() {
        requireContext().hideSoftInput(dialog?.currentFocus)
    }

    fun show(manager: FragmentManager) {
        super.show(manager, null)
    }

    fun show(transaction: FragmentTransaction): Int {
        return super.show(transaction, null)
    }

    /**
     * Each observer opens its dialog with an empty title, except the confirmation, whose title
     * comes from a string resource.
     */
    fun observeBaseUserEvents(events: BaseUserObservableEvents) = with(events) {
        infoEvent.observe(this@BaseDialogFragment, EventObserver { msg ->
            AlertDialogFragment.newInstance("", msg).show(parentFragmentManager)
        })
        errorEvent.observe(this@BaseDialogFragment, EventObserver { err ->
            ErrorDialogFragment.newInstance("", err.errorMessage, view).show(parentFragmentManager)
        })
        // The opened dialog invokes the callback when closed: AlertDialogFragment with Unit,
        // ConfirmationDialogFragment with YES or NO.
        awaitableInfoEvent.observe(
            this@BaseDialogFragment,
            SuspendableEventObserver { msg, callback ->
                AlertDialogFragment.newInstance("", msg, callback)
                    .show(parentFragmentManager)
            })
        awaitableErrorEvent.observe(
            this@BaseDialogFragment,
            SuspendableEventObserver { err, callback ->
                ErrorDialogFragment.newInstance("", err.errorMessage, view, callback)
                    .show(parentFragmentManager)
            })
        fatalErrorEvent.observe(this@BaseDialogFragment, SuspendableEventObserver { err, callback ->
            ErrorDialogFragment.newInstance("", err.errorMessage, view, callback)
                .show(parentFragmentManager)
        })
        confirmationEvent.observe(
            this@BaseDialogFragment,
            SuspendableEventObserver { msg, callback ->
                ConfirmationDialogFragment.newInstance(
                    getString(R.string.confirmacao),
                    msg,
                    callback
                ).show(parentFragmentManager)
            })

        inputQueryEvent.observe(
            this@BaseDialogFragment,
            SuspendableEventObserver { event, callback ->
                InputQueryDialogFragment.newInstance(event, callback)
                    .show(parentFragmentManager)
            })

        optionSelectionEvent.observe(
            this@BaseDialogFragment,
            SuspendableEventObserver { event, callback ->
                OptionSelectionDialogFragment.newInstance(event, callback)
                    .show(parentFragmentManager)
            })

        // Closes this dialog itself; dismiss also hides the keyboard.
        closeEvent.observe(this@BaseDialogFragment, EventObserver {
            dismiss()
        })
    }

}
