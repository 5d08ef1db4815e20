/*
 * Holds one contact's phone, name, avatar and status items, in order.
 */
package online.welromex.chat

data class StatusUser(val phone: String, val name: String, val avatar: String, val list: List<StatusItem>)
