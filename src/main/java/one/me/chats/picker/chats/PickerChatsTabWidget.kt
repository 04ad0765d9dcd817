/*
 * Shows a picker's chats as a scrolling list of check boxes. The filter comes from the arguments
 * and stays fixed for the widget's life. show narrows the picker state's chats through that
 * filter, takes the picked ids and the toggle callback, and rebinds every row. A tap only reports
 * the chat id to the callback; the row's tick is set again from the picked set whenever it is
 * rebound.
 */
package one.me.chats.picker.chats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import one.me.sdk.arch.Widget
import unnamed.Chat
import unnamed.ChatFilter
import unnamed.PickerState
import unnamed.ScopeId

/** The picker's chats tab: the chats its filter lets through, each ticked when picked; a tap toggles it. */
class PickerChatsTabWidget(args: Bundle) : Widget(args) {
    /** The opener's four flags are taken as it passes them; the tab acts on its account and filter alone. */
    constructor(
        scopeId: ScopeId,
        @Suppress("UNUSED_PARAMETER") singleChoice: Boolean,
        filter: ChatFilter,
        @Suppress("UNUSED_PARAMETER") showHeader: Boolean,
        @Suppress("UNUSED_PARAMETER") showGroups: Boolean,
        @Suppress("UNUSED_PARAMETER") showChannels: Boolean,
    ) : this(Bundle().apply {
        // Only the account and the filter name go into the bundle, so a tab rebuilt from its
        // bundle behaves the same.
        putInt(ARG_ACCOUNT_ID, scopeId.accountId.value)
        putString(ARG_FILTER, filter.name)
    })

    /**
     * This throws at construction when the bundle has no filter name, and valueOf throws when the
     * name is not a ChatFilter constant.
     */
    private val filter = ChatFilter.valueOf(checkNotNull(args.getString(ARG_FILTER)))
    private var chats: List<Chat> = emptyList()
    private var selected: Set<Long> = emptySet()
    private var onToggle: (Long) -> Unit = {}

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = chats.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(CheckBox(parent.context).apply { layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val chat = chats[position]
            val row = holder.itemView as CheckBox
            row.text = chat.title
            // This is set on every bind because a recycled check box still shows the tick of the
            // chat it held before.
            row.isChecked = chat.id in selected
            // The listener is replaced on each bind so that a reused row reports the chat it shows
            // now.
            row.setOnClickListener { onToggle(chat.id) }
        }
    }

    /** Shows the picker's chats and picks, and hands taps to toggle. */
    fun show(state: PickerState, toggle: (Long) -> Unit) {
        chats = state.chats.filter(filter::accepts)
        selected = state.selected
        onToggle = toggle
        // Any show can change the whole list and the picks, so every row is rebound.
        @Suppress("NotifyDataSetChanged")
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        RecyclerView(container.context).also {
            it.layoutManager = LinearLayoutManager(container.context)
            it.adapter = adapter
        }

    companion object {
        private const val ARG_FILTER = "arg_chat_filter"
    }
}
