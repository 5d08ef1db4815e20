package online.welromex.chat

/** A cached group; members are listed in the relay's order. */
data class Group(val gid: String, val name: String, val owner: String, val members: List<GMember>)
