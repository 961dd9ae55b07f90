/*
 * An atomic slot shared by concurrent requests; compareAndSet compares by reference, just as
 * tokens are compared.
 */
package gate

import java.util.concurrent.atomic.AtomicReference
import session.SessionToken

/**
 * Holds the token of the newest start or stop request; an older request sees another token and
 * stands down.
 */
class TokenGate {
    /**
     * Null means no request holds the gate.
     */
    val current = AtomicReference<SessionToken?>()

    /**
     * Clears the gate only if it still holds this token, so a newer request is never dropped.
     */
    fun release(token: SessionToken) {
        current.compareAndSet(token, null)
    }
}
