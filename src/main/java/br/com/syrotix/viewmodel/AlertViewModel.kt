/*
 * Holds a completion callback as ViewModel state, so it outlives configuration changes.
 */
package br.com.syrotix.viewmodel

import androidx.lifecycle.ViewModel
import br.com.syrotix.architecture.SuspendableCallback

class AlertViewModel : ViewModel() {
    var completionCallback: SuspendableCallback<Unit>? = null
}
