package online.welromex.chat

/** One call-log entry, read back from a "call-" message of a chat. */
data class CallRec(val peer: String, val name: String, val id: String, val out: Boolean, val text: String, val ts: Long)
