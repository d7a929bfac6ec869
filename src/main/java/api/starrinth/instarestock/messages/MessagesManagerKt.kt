@file:JvmName("MessagesManagerKt")

package api.starrinth.instarestock.messages

import org.bukkit.command.CommandSender

/**
 * Sends the prefixed, coloured message; a missing key sends a red notice instead.
 */
fun CommandSender.replyMsg(messages: MessagesManager, key: String, vararg replacements: Pair<String, String>) {
    sendMessage(messages.get(key, *replacements))
}
