package online.welromex.chat

/** One status item. fid = id of the status photo file. */
data class StatusItem(val id: String, val fid: String, val caption: String, val ts: Long)
