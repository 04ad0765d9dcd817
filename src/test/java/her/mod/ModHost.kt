package her.mod

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import one.me.android.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/*
 * Test helpers: host-shaped objects with the member names the mod reflects on (standing in for the
 * host messenger's patched classes), and view lookups.
 */

/** A message dto: sender in field e, id from y(). */
class HostMessage(@JvmField val e: Long, private val id: Long) { fun y(): Long = id }

/** A chat's peer: id from v(), F()/G() false for a person. */
class HostPeer(private val id: Long) { fun v(): Long = id; fun F() = false; fun G() = false }

/** A dialog: chat id in a, h0() true for a person's chat, the peer from v(), user name in e.g. */
class HostDialog(@JvmField val a: Long, private val peer: HostPeer, @JvmField val b: HostPeer = peer, @JvmField val e: Any? = null) {
    fun h0() = true; fun f0() = false; fun a0() = false; fun b0() = false; fun B0() = false; fun y0() = false
    fun v(): HostPeer = peer
}

class HostLive(private val value: Any?) { fun getValue(): Any? = value }
class HostState(@JvmField val a: HostLive)

/** The chat screen's view model: B1.a.getValue() is the open dialog. */
class HostMessagesViewModel(dialog: HostDialog) { @JvmField val B1 = HostState(HostLive(dialog)) }

/** The chat screen: its view model from m2(), its root from getView(). */
class HostChatScreen(private val vm: HostMessagesViewModel, private val root: View) {
    fun m2() = vm; fun getView() = root
}

/** A chat-list mapper's source item: chat id a, dialog c, last message time x(). */
class HostListSource(@JvmField val a: Long, @JvmField val c: HostDialog, private val time: Long) {
    fun x(): Long = time
    fun h0() = true; fun f0() = false; fun a0() = false; fun b0() = false; fun B0() = false; fun y0() = false
    fun v(): HostPeer = c.v()
}

/** A chat-list entity: chat a, flags u, peer r, server id v, title c, preview f, unread j. */
class HostChatItem(@JvmField val a: Long, @JvmField val r: Long?, @JvmField val u: Long = 0L,
                   @JvmField val c: String = "Chat", @JvmField val f: CharSequence? = null,
                   @JvmField val j: Int = 0, @JvmField val v: Long? = null)

class HostKind(private val name: String) { override fun toString() = name }
class HostProfileVm(@JvmField val c: Long, @JvmField val d: HostKind, @JvmField val g1: Any? = null)

/** A profile screen: w1() is its view model (id c, kind d); b(Object) and m1(boolean) place calls. */
class HostProfile(id: Long, kind: String = "CONTACT") {
    private val vm = HostProfileVm(id, HostKind(kind))
    var calls = 0
    fun w1() = vm
    fun b(view: Any?) { calls++ }
    fun m1(video: Boolean) { calls++ }
}

class HostUser(@JvmField val a: Long)

/** An avatar view: its shape in field c. */
class HostAvatar(ctx: Context, @JvmField val c: HostKind) : View(ctx)

/** Starts the app's launcher activity as the platform does. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun texts(v: View?): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun find(v: View?, text: String): TextView? = when (v) {
    is TextView -> if (v.text.toString() == text) v else null
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
    else -> null
}

/** Clicks the view showing text, or its nearest clickable ancestor. */
fun click(root: View?, text: String) {
    var v: View? = find(root, text) ?: throw AssertionError("no \"$text\" in ${texts(root)}")
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
    idle()
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

fun dialogTexts(): List<String> = texts(latestDialog()?.window?.decorView)

/** Puts the mod's prefs and caches back to their defaults between tests. */
fun resetMod() {
    ModPrefs.resetAllModSettings(Boot.app)
    ModCore::class.java.getDeclaredField("needsUiRecreate").apply { isAccessible = true }.setBoolean(null, false)
    ModBadges.setSelfUserId(42L)
    ModPrefs.putLong(Boot.app, "my_user_id", 42L)
}

/** Stores a streak of days for a chat, both sides having written today. */
fun storeStreak(chatId: Long, days: Int) {
    val today = ModStreaks.todayEpochDay()
    ModPrefs.streakPrefs(Boot.app).edit().putLong("in_$chatId", today).putLong("out_$chatId", today)
        .putLong("mut_$chatId", today).putInt("cnt_$chatId", days).commit()
    ModStreaks.invalidateCache()
}
