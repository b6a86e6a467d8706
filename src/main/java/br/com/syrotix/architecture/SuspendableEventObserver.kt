package br.com.syrotix.architecture

import androidx.lifecycle.Observer

/** An event whose sender is suspended until the callback answers it. */
class SuspendableEvent<T, R>(content: T, val callback: SuspendableCallback<R>) : Event<T>(content)

class SuspendableEventObserver<T, R>(private val block: (T, SuspendableCallback<R>) -> Unit) :
    Observer<SuspendableEvent<T, R>> {
    override fun onChanged(value: SuspendableEvent<T, R>) {
        value.getContentIfNotHandled()?.let { block(it, value.callback) }
    }
}
