/*
 * Holds one conversation row: contact phone, name, last text, timestamp and unread count.
 */
package online.welromex.chat

data class Peer(val phone: String, val name: String, val last: String, val ts: Long, val unread: Int = 0)
