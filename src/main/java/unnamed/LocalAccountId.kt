package unnamed

import java.io.Serializable

/** A local account of the app, by number; screens carry it under "arg_account_id_override". */
data class LocalAccountId(val value: Int) : Serializable {
    val id: Int get() = value
}

/** Names the scope of a screen and its account, so that screens can find each other's view models. */
data class ScopeId(val name: String, val accountId: LocalAccountId) : Serializable
