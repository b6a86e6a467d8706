package br.com.syrotix.architecture

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * The answer to a coroutine suspended on a user event: the first invoke resumes it, later ones are
 * ignored.
 */
class SuspendableCallback<T>(private val continuation: Continuation<T>) {

    private val answered = AtomicBoolean()

    operator fun invoke(value: T) {
        if (answered.compareAndSet(false, true)) continuation.resume(value)
    }
}
