/*
 * A screen widget whose view is a single empty View built from the inflater's context. It can be
 * created from a raw argument Bundle or from a LocalAccountId, whose value is stored under the
 * account-override key.
 */
package one.me.devmenu.memorydebugger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import one.me.sdk.arch.Widget
import unnamed.LocalAccountId

class MemoryDebuggerScreen(
    args: Bundle,
) : Widget(args) {
    constructor(localAccountId: LocalAccountId) : this(
        bundleOf("arg_account_id_override" to localAccountId.value),
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?,
    ): View = View(inflater.context)
}
