/*
 * Tests the timed lock(timeout) { block } extension on ReentrantLock. When the lock is free, it
 * returns the block's value. When another thread holds the lock, it throws IllegalStateException
 * and does not run the block.
 */
package br.com.syrotix.extensions

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

class LockExtTest {

    @Test
    fun runsTheBlockAndGivesUpAfterTheTimeout() {
        val lock = ReentrantLock()
        assertEquals(42, lock.lock(1) { 42 })

        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The helper thread keeps the lock until release is counted down; held.await makes sure
        // the lock is taken before the timed attempt.
        thread { lock.lock(); held.countDown(); release.await(); lock.unlock() }
        held.await()
        var ran = false
        assertThrows(IllegalStateException::class.java) { lock.lock(1) { ran = true } }
        // The lock is released only after the failed attempt, so the helper thread can unlock and
        // end.
        release.countDown()
        assertEquals(false, ran)
    }
}
