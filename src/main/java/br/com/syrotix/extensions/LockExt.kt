/*
 * Runs action under the lock, waiting at most timeoutSeconds; unlock happens even if action
 * throws, and a timeout throws IllegalStateException.
 */
package br.com.syrotix.extensions

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock

fun <T> Lock.lock(timeoutSeconds: Long = 5, action: () -> T): T {
    if (tryLock(timeoutSeconds, TimeUnit.SECONDS)) {
        try {
            return action()
        } finally {
            unlock()
        }
    } else {
        throw IllegalStateException("Lock timeout.")
    }
}
