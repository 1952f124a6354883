/*
 * Keeps the id the game sets for its current user, which PayloadStorage reads when a purchase flow
 * is launched. The field is volatile, so a write on one thread is seen by reads on others.
 */
package games.my.mrgs

import java.util.Optional

class MRGSUsers internal constructor() {
    /** The id of the game's current user, null when the game has set none. */
    @Volatile
    var currentUserId: String? = null

    /**
     * Wraps the same field for Optional-style callers; it is empty while the id is null.
     */
    val currentUserIdOptional: Optional<String>
        get() = Optional.ofNullable(currentUserId)

    companion object {
        internal lateinit var instance: MRGSUsers

        @JvmStatic
        fun getInstance(): MRGSUsers = instance
    }
}
