/*
 * Holds the callback that receives a UserConfirmation, kept as ViewModel state so it outlives
 * configuration changes.
 */
package br.com.syrotix.viewmodel

import androidx.lifecycle.ViewModel
import br.com.syrotix.architecture.SuspendableCallback
import br.com.syrotix.architecture.UserConfirmation

class ConfirmationViewModel : ViewModel() {
    var confirmationCallback: SuspendableCallback<UserConfirmation>? = null
}
