/*
 * Kinds of message content, each carrying an integer wire code.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class MessageContentType(val type: Int) {

    Text(1),
    Image(2)
}
