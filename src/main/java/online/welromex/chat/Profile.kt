/*
 * Holds a user's phone, display name, avatar string and about text.
 */
package online.welromex.chat

data class Profile(val phone: String, val name: String, val avatar: String, val about: String)
