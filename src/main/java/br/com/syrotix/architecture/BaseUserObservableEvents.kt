package br.com.syrotix.architecture

import androidx.lifecycle.LiveData

/**
 * What a view model asks of the user. The awaitable events suspend their sender until the dialog
 * answers through the event's callback.
 */
interface BaseUserObservableEvents {
    val infoEvent: LiveData<Event<String>>
    val errorEvent: LiveData<Event<Throwable>>
    val awaitableInfoEvent: LiveData<SuspendableEvent<String, Unit>>
    val awaitableErrorEvent: LiveData<SuspendableEvent<Throwable, Unit>>
    val fatalErrorEvent: LiveData<SuspendableEvent<Throwable, Unit>>
    val confirmationEvent: LiveData<SuspendableEvent<String, UserConfirmation>>
    /** The question asked; answered with the text typed, null when closed without OK. */
    val inputQueryEvent: LiveData<SuspendableEvent<String, String?>>
    /** The options offered; answered with the index chosen, null when closed without a choice. */
    val optionSelectionEvent: LiveData<SuspendableEvent<List<String>, Int?>>
    val closeEvent: LiveData<Event<Unit>>
}
