/*
 * Robolectric tests that drive the mod's streak, chat-list filter, indicator animation and vault
 * PIN code with host-shaped helper objects and real views. resetMod runs before each test, so
 * prefs written by one test start from defaults in the next. Streaks are either recorded through
 * ModCore hooks or written into the streak prefs by storeStreak, then read back from the chat
 * header, the home-screen widget and list titles. UI steps use click, which runs the main looper
 * after each click, so dialogs and filters have updated by the next assertion.
 */
package her.mod

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import one.me.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Streaks, the chat list and the privacy vault, reached as the host reaches them. */
@RunWith(RobolectricTestRunner::class)
class ModChatsTest {
    private val app get() = Boot.app

    @Before fun setUp() = resetMod()

    @Test fun streakIsRecordedAndShownInTheChatHeaderAndWidget() {
        val act = startMain()
        val dialog = HostDialog(500L, HostPeer(77L))
        // Code 8 receives the open chat's view model, and observeChatFromMapper receives a list
        // item with the current time as its last message. After both calls, chat 500 has a raw
        // streak of one day.
        ModCore.v2(8, HostMessagesViewModel(dialog), null)
        ModCore.observeChatFromMapper(HostListSource(500L, dialog, System.currentTimeMillis()), 42L)
        assertEquals(1, ModStreaks.getRawStreakDays(act, 500L, true))

        // The header is decorated on a screen whose root holds one child with this id. The streak
        // label that the click below finds has to appear inside that root.
        val root = FrameLayout(act).apply { addView(View(act).apply { id = 2131296771 }) }
        val screen = HostChatScreen(HostMessagesViewModel(dialog), root)
        ModCore.decorateHeaderTitle(screen, "Ann")
        click(root, "Начать огонёк • 1/3")
        assertTrue(latestDialog()!!.isShowing)

        val widgets = shadowOf(AppWidgetManager.getInstance(act))
        val widget = widgets.createWidget(StreakWidgetProvider::class.java, R.layout.widget_streak)
        // storeStreak also clears the streak cache, so decorating the header again picks up three
        // days without any other reset.
        storeStreak(500L, 3)
        assertTrue(ModCore.decorateHeaderTitle(screen, "Ann").toString().endsWith(" 3"))
        assertTrue(texts(root).contains("Огонёк • 3 дн."))
        StreakWidgetProvider.requestUpdate(act)
        // The widget text carries 1 even though the stored streak is three days long.
        assertEquals("Огоньки: 1", (widgets.getViewFor(widget) as TextView).text.toString())
    }

    @Test fun chatListTitlesAreDecoratedAndTheListFiltered() {
        storeStreak(600L, 3)
        // dm has a peer id in r and is the chat with a streak. group has no peer and flag 0x100 in
        // u. hidden is a person chat that is hidden below.
        val dm = HostChatItem(600L, 78L, c = "Bob", j = 2)
        val group = HostChatItem(601L, null, u = 0x100L, c = "Team")
        val hidden = HostChatItem(602L, 79L, c = "Secret")
        val title = ModCore.decorateListTitle(null, dm, "Bob")
        assertTrue(title.toString(), title.toString().startsWith("Bob") && title.toString().endsWith(" 3"))
        // A second call with the same item and title returns the same instance, not just an equal
        // one.
        assertSame(title, ModCore.decorateListTitle(null, dm, "Bob"))
        assertEquals("Team", ModCore.decorateListTitle(null, group, "Team"))

        HerPrivacy.setChatHidden(app, 602L, true, "Secret", "")
        val widget = Any()
        // The hidden chat drops out for any widget object, even before the header is attached.
        assertEquals(listOf(dm, group), HerChatsHeader.filterChatList(widget, listOf(dm, group, hidden)))
        val act = startMain()
        val root = FrameLayout(act).also { act.setContentView(it) }
        HerChatsHeader.attachToChatsWidget(widget, root)
        idle()
        // The person-chats filter narrows the list to dm. The closing click puts the filter back
        // to all.
        click(root, "Личные")
        assertEquals(listOf(dm), HerChatsHeader.filterChatList(widget, listOf(dm, group, hidden)))
        click(root, "Все")
    }

    @Test fun filterPillTakesAPlainMoveWhileItsSpringsRunAndStartsFromIt() {
        val pill = View(app).apply { layoutParams = FrameLayout.LayoutParams(40, 10) }
        // The first call, with true, starts a spring move toward 100. The false call that follows
        // must still land at exactly 300 and width 60 after one second of looper time.
        HerMotion.animateIndicatorPill(pill, 100f, 40, true)
        HerMotion.animateIndicatorPill(pill, 300f, 60, false)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(300f, pill.translationX, 0f)
        assertEquals(60, pill.layoutParams.width)
        HerMotion.animateIndicatorPill(pill, 320f, 60, true)
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        // Twenty milliseconds into a new spring toward 320, the pill must not have fallen back
        // below 300, so the spring starts from where the plain move left it.
        assertTrue(pill.translationX.toString(), pill.translationX >= 300f)
    }

    @Test fun vaultPinIsSetHashedAndChecked() {
        val act = startMain()
        assertFalse(HerPrivacy.hasVaultPin(act))
        HerPrivacy.showPinSetupOrVerifySheet(act, true, null)
        for (k in "1234") click(latestDialog()!!.window!!.decorView, k.toString())
        assertTrue(HerPrivacy.hasVaultPin(act))
        // The pref holds 64 lowercase hex digits, not the PIN digits themselves.
        assertTrue(ModPrefs.getStr(act, "vault_pin_sha256", "").matches(Regex("[0-9a-f]{64}")))

        var opened = 0
        HerPrivacy.showPinSetupOrVerifySheet(act, false) { opened++ }
        val sheet = latestDialog()!!
        // A wrong PIN leaves the sheet open and the callback unrun. The right PIN then runs the
        // callback once and closes the sheet.
        for (k in "1111") click(sheet.window!!.decorView, k.toString())
        assertEquals(0, opened)
        assertTrue(sheet.isShowing)
        for (k in "1234") click(sheet.window!!.decorView, k.toString())
        assertEquals(1, opened)
        assertFalse(sheet.isShowing)
    }
}
