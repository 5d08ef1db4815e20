package online.welromex.chat

/** Backend URLs + chat-code helpers, shared by every UI layer. */
object Config {
    // Relay addresses; the system properties mochat.primary and mochat.fallback point them elsewhere.
    @Volatile var PRIMARY: String = System.getProperty("mochat.primary") ?: "wss://relay.example"
    @Volatile var FALLBACK: String = System.getProperty("mochat.fallback") ?: "ws://203.0.113.80:8080"
    const val WIFI_ONLY = true
    // The backend currently in use.
    @Volatile var SERVER: String = PRIMARY

    /** Strip a phone number to digits; a leading 00 is dropped and a leading 0 becomes 263. */
    fun normalize(raw: String): String {
        var d = raw.filter { it.isDigit() }
        // Must run before the single-0 rule, or "00263…" would become "2630263…".
        if (d.startsWith("00")) d = d.substring(2)
        // "0771234567" becomes "263771234567".
        if (d.startsWith("0")) d = "263" + d.substring(1)
        return d
    }
}
