/*
 * Exercises CallLinkInfoScreenNew by pushing it on AppRouter over a freshly set-up MainActivity
 * and driving it through its views. The screen fills in asynchronously, so each check polls with
 * until, which idles the main looper between tries. Per-account stores fetched from Dependencies
 * by numeric key supply the data. CallLinkStore holds link details, and ChatStore holds the chats
 * and the messages sent to them. With isLinkCall true the screen shows a searchable chat picker,
 * and the action list is hidden.
 */
package one.me.calllist.ui.callinfo

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import one.me.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppRouter
import unnamed.CallLinkStore
import unnamed.Chat
import unnamed.ChatStore
import unnamed.Dependencies
import unnamed.LocalAccountId
import unnamed.RecipientsCallLinkArgs
import unnamed.SearchInputView

/** The call link info screen, pushed on the app's router from the program's start as its openers push it. */
@RunWith(RobolectricTestRunner::class)
class CallLinkInfoScreenNewTest {
    private val account = LocalAccountId(3)
    private val link = "https://call.example/j/abc"
    /**
     * A property initializer, so JUnit's fresh instance per test gives every test its own resumed
     * activity for the router.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Polls up to 300 times, idling the main looper and then sleeping 10 ms, so background work
     * has about three seconds to land before the AssertionError.
     */
    private fun until(check: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    /**
     * The id is fixed at 7. The title may be null, and isLinkCall selects the recipient picker.
     */
    private fun open(title: String?, isLinkCall: Boolean): CallLinkInfoScreenNew {
        val screen = CallLinkInfoScreenNew(7L, link, title, isLinkCall, account)
        AppRouter.instance.router().pushController(RouterTransaction.with(screen))
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    private fun chatRows(screen: CallLinkInfoScreenNew): List<CheckBox> {
        // Takes the first child of the picker container as its RecyclerView. The manual measure
        // and layout make the list bind rows, so childCount reflects the current filter.
        val list = screen.view!!.findViewById<ViewGroup>(2131297807)!!.getChildAt(0) as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 1200)
        // Only rows laid out within the 1200 px height are returned; that covers the two or three
        // chats these tests use.
        return List(list.childCount) { list.getChildAt(it) as CheckBox }
    }

    @Test
    fun argsRoundTripAndLinkCallsGetRecipients() {
        // With isLinkCall false the parsed args are plain, not RecipientsCallLinkArgs, and a null
        // id and title survive the round trip.
        val plain = CallLinkInfoScreen.parseArgs(CallLinkInfoScreen.createArgs(null, link, null, false, account))
        assertEquals(listOf(null, link, null), listOf(plain.id, plain.link, plain.title))
        assertFalse(plain is RecipientsCallLinkArgs)
        val recipients = CallLinkInfoScreen.parseArgs(CallLinkInfoScreen.createArgs(5L, link, "Team", true, account))
        assertTrue(recipients is RecipientsCallLinkArgs)
        assertEquals(listOf(5L, link, "Team"), listOf(recipients.id, recipients.link, recipients.title))
        // The account passed to the constructor comes back unchanged as accountScope.
        assertEquals(account, CallLinkInfoScreenNew(5L, link, "Team", true, account).accountScope)
    }

    @Test
    fun showsTheLinkCopiesItAndRunsActions() {
        val screen = open("Team sync", false)
        // The icon shows the first letter of the title: Team sync gives T.
        until { screen.titleView.text == "Team sync" }
        assertEquals("T", screen.iconView.text)
        assertEquals(link, screen.linkView.text)
        assertTrue(screen.subtitleView.text.isNotEmpty())
        assertFalse(screen.loadingView.visibility == View.VISIBLE)

        // A tap on the link card puts the link on the clipboard and confirms with a toast.
        screen.linkCard.performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(link, clip.getItemAt(0).text)
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast())

        // Plain mode lists two actions. Their order is not assumed, so each is found by its text.
        until { screen.actionList.childCount == 2 }
        val share = (0 until 2).map { screen.actionList.getChildAt(it) as TextView }.first { it.text == "Share link" }
        share.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Sharing starts a chooser whose wrapped intent carries the link as EXTRA_TEXT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(link, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anUnknownLinkFailsUntilARetryFindsIt() {
        val screen = open(null, false)
        // Nothing is stored for this link yet, so loading ends in the error state with the loading
        // view and main button hidden.
        until { screen.errorView.visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.loadingView.visibility)
        assertEquals(View.GONE, screen.button.visibility)

        (Dependencies.account(account).get(254) as CallLinkStore).save(link, "Saved call")
        screen.errorView.button().performClick()
        until { screen.titleView.text == "Saved call" }
        assertEquals(View.GONE, screen.errorView.visibility)
    }

    @Test
    fun recipientsArePickedFromForwardableChatsAndGetTheLink() {
        // Key 8 yields the ChatStore. The third Chat argument marks a chat as forwardable, so News
        // never appears among the picker rows.
        val chats = Dependencies.account(account).get(8) as ChatStore
        chats.save(Chat(1, "Alice", true))
        chats.save(Chat(2, "Bob", true))
        chats.save(Chat(3, "News", false))
        val screen = open("Team", true)
        until { chatRows(screen).size == 2 }
        assertEquals(View.GONE, screen.actionList.visibility)
        val search = screen.view!!.findViewById<SearchInputView>(2131297803)!!

        // Filtering ignores case: BO matches only Bob.
        search.input.setText("BO")
        until { chatRows(screen).map { it.text } == listOf("Bob") }
        // onClear is invoked directly, as the clear control would, and the full forwardable list
        // returns.
        search.onClear!!()
        until { chatRows(screen).map { it.text } == listOf("Alice", "Bob") }
        // No chat is checked yet, so the send button stays hidden.
        assertEquals(View.GONE, screen.button.visibility)

        search.input.setText("bo")
        until { chatRows(screen).size == 1 }
        // Checking a chat clears the search text and restores the full list. Bob is then the
        // second row and stays checked, and the button counts the checked chats.
        chatRows(screen)[0].performClick()
        until { screen.button.visibility == View.VISIBLE && chatRows(screen).size == 2 }
        assertEquals("", search.input.text.toString())
        assertEquals("Send to 1 chats", screen.button.text)
        assertTrue(chatRows(screen)[1].isChecked)

        screen.button.performClick()
        // Sending writes the link as a message to chat 2 only, then confirms with a toast.
        until { chats.messages(2) == listOf(link) }
        until { ShadowToast.getTextOfLatestToast() == "Link sent to 1 chats" }
        assertEquals(emptyList<String>(), chats.messages(1))
    }

    @Test
    fun thePickerCardIsClippedByTheAppBarPartNotScrolledAway() {
        val screen = open("Team", true)
        // Waits until the picker card is laid out and the app bar can scroll, so the range is
        // positive.
        until { screen.pickerCard.height > 0 && screen.appBarLayout.totalScrollRange > 0 }
        val range = screen.appBarLayout.totalScrollRange
        // The offset is set directly and the clip recomputed by hand, since nothing scrolls. With
        // range 200 and offset 100, the clip is 100 px shorter than the card.
        screen.appBarOffset = range / 2
        screen.updatePickerClip()
        assertEquals(screen.pickerCard.height - (range - range / 2), screen.pickerCard.clipBounds.height())
        screen.appBarOffset = range
        screen.updatePickerClip()
        // At full offset nothing is hidden, and the clip is removed rather than set to the full
        // height.
        assertNull(screen.pickerCard.clipBounds)
    }

    @Test
    fun aDenialShowsTheDialogAndAnInterruptedRequestIsAskedAgain() {
        val screen = open("Team", false)
        until { screen.actionList.childCount == 2 }
        (0 until 2).map { screen.actionList.getChildAt(it) as TextView }.first { it.text == "Join call" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val audio = arrayOf(Manifest.permission.RECORD_AUDIO)
        // Join call first requests RECORD_AUDIO, which Robolectric records as a started
        // ACTION_REQUEST_PERMISSIONS activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // Results are fed straight in with request code 156; a denial shows the Microphone access
        // dialog.
        screen.onRequestPermissionsResult(156, audio, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Microphone access", dialog.title)

        // Empty grant results, as from an interrupted request, make the screen ask again.
        screen.onRequestPermissionsResult(156, audio, IntArray(0))
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // A grant proceeds to joining, confirmed by a toast.
        screen.onRequestPermissionsResult(156, audio, intArrayOf(PackageManager.PERMISSION_GRANTED))
        until { ShadowToast.getTextOfLatestToast() == "Joining the call" }
    }
}
