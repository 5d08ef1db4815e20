package online.welromex.chat

/**
 * Only the first five fields are required. The rest default to empty or zero, so a plain text
 * message can omit them.
 */
data class Msg(val id: String, val out: Boolean, val text: String, val ts: Long, val status: String,
               val kind: String = "text", val fid: String = "", val fname: String = "",
               val fsize: Long = 0, val fmime: String = "",
               // media duration (0 = unknown)
               val dur: Int = 0,
               // group message sender id and display name
               val sender: String = "", val sname: String = "")
