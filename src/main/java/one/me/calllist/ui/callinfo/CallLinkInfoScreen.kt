package one.me.calllist.ui.callinfo

import android.os.Bundle
import one.me.sdk.arch.Widget
import unnamed.LocalAccountId
import unnamed.RecipientsCallLinkArgs

/** The arguments of the call link info screen: packed into its Bundle and read back from it. */
object CallLinkInfoScreen {
    private const val ARG_ID = "arg_call_id"
    private const val ARG_LINK = "arg_call_link"
    private const val ARG_TITLE = "arg_call_title"
    private const val ARG_LINK_CALL = "arg_is_link_call"

    /** A call link with the call's id and title when known. */
    open class Args(val id: Long?, val link: String, val title: String?)

    @JvmStatic
    fun createArgs(id: Long?, link: String, title: String?, isLinkCall: Boolean, localAccountId: LocalAccountId): Bundle =
        Bundle().apply {
            id?.let { putLong(ARG_ID, it) }
            putString(ARG_LINK, link)
            putString(ARG_TITLE, title)
            putBoolean(ARG_LINK_CALL, isLinkCall)
            putInt(Widget.ARG_ACCOUNT_ID, localAccountId.value)
        }

    /** A link call's link is one to hand on to recipients, so its screen gets the recipients picker. */
    @JvmStatic
    fun parseArgs(args: Bundle): Args {
        val id = if (args.containsKey(ARG_ID)) args.getLong(ARG_ID) else null
        val link = checkNotNull(args.getString(ARG_LINK)) { "no call link in $args" }
        val title = args.getString(ARG_TITLE)
        return if (args.getBoolean(ARG_LINK_CALL)) RecipientsCallLinkArgs(id, link, title) else Args(id, link, title)
    }
}
