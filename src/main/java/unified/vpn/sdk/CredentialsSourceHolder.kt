/*
 * Passes one CredentialsSource from the setter to readers on other threads through a one-slot
 * ArrayBlockingQueue and a cached static field. The first getCredentialsSource blocks until
 * setCredentialsSource has queued a source. Later calls reuse the cached source, but swap in a
 * queued replacement if one is waiting. The setter throws away any queued source that has not been
 * taken yet, so the newest one wins. Both fields live in the companion object, so every instance
 * shares them.
 */
package unified.vpn.sdk

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

class CredentialsSourceHolder {

    fun getCredentialsSource(): CredentialsSource {
        synchronized(CredentialsSourceHolder::class.java) {
            try {
                if (credentialsSource == null) {
                    // take() blocks the caller until a source is queued; on interrupt the flag is
                    // restored and the exception rethrown.
                    credentialsSource = BLOCKING_QUEUE.take()
                } else {
                    if (!BLOCKING_QUEUE.isEmpty()) {
                        credentialsSource = BLOCKING_QUEUE.take()
                    }
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw e
            }
        }
        return checkCredentialsSource(credentialsSource)
    }

    fun setCredentialsSource(credentialsSource: CredentialsSource) {
        // Locks the queue, not the class: a first getCredentialsSource waits in take() holding the
        // class lock until this adds a source.
        synchronized(BLOCKING_QUEUE) {
            if (!BLOCKING_QUEUE.isEmpty()) {
                BLOCKING_QUEUE.poll()
            }
            BLOCKING_QUEUE.add(credentialsSource)
        }
    }

    companion object {
        /**
         * Capacity is one, so the poll in setCredentialsSource keeps add from throwing
         * IllegalStateException when a source is already waiting.
         */
        private val BLOCKING_QUEUE: BlockingQueue<CredentialsSource> = ArrayBlockingQueue(1)

        @Volatile
        private var credentialsSource: CredentialsSource? = null

        private fun checkCredentialsSource(credentialsSource: CredentialsSource?): CredentialsSource {
            return checkNotNull(credentialsSource) {
                "Credentials source was not initiated. Call CredentialsContentProvider.setCredentialsSource(@NonNull final CredentialsSource credentialsSource) before using VPN service"
            }
        }
    }
}
