/*
 * Tells a list diff how to match message rows: the same messageId means the same row, and full
 * equality decides whether that row is rebound.
 */
package ru.jalnezo.simedpatientcommon.adapters.diffutill

import androidx.recyclerview.widget.DiffUtil

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageDialog

class MessageDiffUtil : DiffUtil.ItemCallback<MessageDialog>() {
    override fun areItemsTheSame(oldItem: MessageDialog, newItem: MessageDialog): Boolean {
        return oldItem.messageId == newItem.messageId
    }

    override fun areContentsTheSame(oldItem: MessageDialog, newItem: MessageDialog): Boolean {
        return oldItem == newItem
    }
}
