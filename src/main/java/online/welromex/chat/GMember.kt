package online.welromex.chat

/** One member of a group; name may be empty. */
data class GMember(val phone: String, val name: String)
