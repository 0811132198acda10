package ir.bravolio.app

/** Holds the most recent push token. */
object PushTokenHolder {
    /**
     * Volatile so a token written from one thread is seen by readers on others.
     */
    @Volatile
    var latestToken: String? = null
}
