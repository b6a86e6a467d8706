package br.com.syrotix.architecture

import androidx.lifecycle.Observer

/** A LiveData value that is handed to one observer once. */
open class Event<T>(private val content: T) {

    private var handled = false

    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}

class EventObserver<T>(private val block: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(value: Event<T>) {
        value.getContentIfNotHandled()?.let(block)
    }
}
