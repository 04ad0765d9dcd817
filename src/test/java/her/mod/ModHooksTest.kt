/*
 * Robolectric tests that call ModCore.v2 with integer codes and host-shaped arguments, the way the
 * host calls it, and check the returned values, prefs, dialogs, clipboard and drawn pixels. Codes
 * 1, 7 and 10 return null until their pref is set, so each flag test checks the default first and
 * then the changed pref. The class runs in native graphics mode so that pixels drawn into a Bitmap
 * can be read back. resetMod runs before each test, so every test starts with self user 42 and
 * default prefs.
 */
package her.mod

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import one.me.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** The host's hooks (ModCore.v2 and the other entry points), called as the host calls them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModHooksTest {
    private val app get() = Boot.app

    @Before fun setUp() = resetMod()

    @Test fun startSetsTheAppTheTrackerAndTheMainScreenHook() {
        val main = startMain()
        assertSame(main.application, Boot.app)
        // Cb.currentActivity must return the started activity. After the second activity is
        // destroyed, it must not return that one.
        assertSame(main, Cb.currentActivity())
        // The private recreate flag is set here, read back by reflection, and must be cleared by
        // the time a new MainActivity finishes setup.
        ModCore.markNeedsRecreate()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(ModCore::class.java.getDeclaredField("needsUiRecreate").apply { isAccessible = true }.getBoolean(null))
        again.pause().stop().destroy()
        assertNotEquals(again.get(), Cb.currentActivity())
    }

    @Test fun flagHooksFollowTheirPrefs() {
        // Code 0 returns true while bypass_vpn is at its default and null once it is set to false.
        // Codes 7 and 10 return true only after hide_typing and hide_calls are on.
        assertEquals(true, ModCore.v2(0, null, null))
        assertNull(ModCore.v2(7, null, null))
        assertNull(ModCore.v2(10, null, null))
        ModPrefs.putBool(app, "bypass_vpn", false)
        ModPrefs.putBool(app, "hide_typing", true)
        ModPrefs.putBool(app, "hide_calls", true)
        assertNull(ModCore.v2(0, null, null))
        assertEquals(true, ModCore.v2(7, null, null))
        assertEquals(true, ModCore.v2(10, null, null))
        HerPrivacy.setGlobalNoRead(app, true)
        // Global no-read is on, and whitelisting chat 5 exempts it from both read-mark and typing
        // blocking. Chat 7 stays blocked for both.
        HerPrivacy.toggleWhitelist(app, 5L, "Ann")
        assertTrue(HerPrivacy.shouldBlockReadMark(7L))
        assertFalse(HerPrivacy.shouldBlockReadMark(5L))
        assertTrue(HerPrivacy.shouldBlockTyping(7L))
        assertFalse(HerPrivacy.shouldBlockTyping(5L))
    }

    @Test fun confirmedCallsReplayThroughTheHost() {
        val button = View(startMain())
        val profile = HostProfile(77L)
        assertNull(ModCore.v2(1, profile, button))
        // With confirm_call on, code 1 returns true and opens a confirmation dialog. Pressing its
        // call button replays the call through the profile's b. Code 2 does the same through m1,
        // so calls reaches 2.
        ModPrefs.putBool(app, "confirm_call", true)
        assertEquals(true, ModCore.v2(1, profile, button))
        click(latestDialog()!!.window!!.decorView, "Позвонить")
        assertEquals(true, ModCore.v2(2, profile, true))
        click(latestDialog()!!.window!!.decorView, "Позвонить")
        assertEquals(2, profile.calls)
    }

    @Test fun messageTextCarriesAndLosesThePeerPacket() {
        ModMusic.updateCurrentMeta(app, "Song", "Band", 2)
        // With music metadata set, code 3 appends a packet to outgoing text, making it much longer
        // than "hello". Code 11 strips the packet from a received message and stores the music
        // under sender 77.
        val sent = ModCore.v2(3, null, "hello") as CharSequence
        assertTrue(sent.startsWith("hello") && sent.length > 40)
        assertEquals("hello", ModCore.v2(11, HostMessage(77L, 1001L), sent))
        val peer = ModBadges.getPeerMeta(app, 77L)
        assertEquals("Song", peer.musicTitle)
        assertEquals("Band", peer.musicArtist)
        // The same message id 1001 arrives with new text, and code 11 returns the new text
        // followed by the earlier text.
        assertEquals("hello!\n[Было: hello]", ModCore.v2(11, HostMessage(77L, 1001L), "hello!"))
        // Code 12 changes the name when the id is a Long but leaves it as given when the id is an
        // Int, so the boxed type of the argument decides the case.
        assertNotEquals("Ann", ModCore.v2(12, 77L, "Ann").toString())
        assertEquals("Ann", ModCore.v2(12, 77, "Ann"))
    }

    @Test fun profileHooksDecorateTheNameAndAttachTheModBox() {
        val act = startMain()
        assertNotEquals("Me", ModCore.v2(4, HostProfile(42L), "Me").toString())
        val name = TextView(act).apply { text = "Me" }
        ModCore.v2(5, HostProfile(42L), name)
        assertNotEquals("Me", name.text.toString())
        // A long press on the decorated name copies the profile id, 42, to the clipboard.
        name.performLongClick()
        val clip = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("42", clip.primaryClip!!.getItemAt(0).text)
        val phone = TextView(act)
        ModPrefs.putBool(act, "hide_phone", true)
        ModCore.bindSelfPhone(phone, "+7 900 000 00 00")
        assertFalse(phone.text.contains("900"))

        val bar = LinearLayout(act).apply { addView(View(act)) }
        val root = FrameLayout(act).apply { addView(bar) }
        ModMusic.updateCurrentMeta(act, "Song", "Band", 1)
        // The music line and an ID line are expected to be added to bar, the LinearLayout inside
        // root.
        ModCore.v2(9, HostProfile(42L), root)
        val shown = texts(bar)
        assertTrue(shown.toString(), shown.any { it.contains("Song — Band") })
        assertTrue(shown.toString(), shown.any { it.startsWith("ID: 42") })
    }

    @Test fun loginShowsTheWelcomeOnceAndTakesItAway() {
        // Code 6 only marks the welcome as pending. The next MainActivity shows it within one
        // second, then removes it and clears the flag within four more seconds.
        ModPrefs.putBool(app, "welcome_shown", false)
        ModCore.v2(6, null, null)
        assertTrue(ModPrefs.getBool(app, "welcome_pending", false))
        val act = startMain()
        val content = act.findViewById<FrameLayout>(android.R.id.content)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(texts(content).any { it.startsWith("Добро пожаловать") })
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(texts(content).any { it.startsWith("Добро пожаловать") })
        assertFalse(ModPrefs.getBool(app, "welcome_pending", false))
    }

    @Test fun framesDrawOnAvatarsButNotOnGroupRows() {
        val avatar = View(app).apply { layout(0, 0, 100, 100) }
        // Code 13 binds user 42 to the view. On one canvas, 17 is called before 14, and the pair
        // must leave at least one pixel painted. Codes 15, 18 and 16 do the same for a drawable
        // and id 42.
        ModCore.v2(13, avatar, HostUser(42L))
        val bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        ModCore.v2(17, avatar, Canvas(bmp))
        ModCore.v2(14, avatar, Canvas(bmp))
        assertTrue(painted(bmp))

        val drawable = ColorDrawable(0).apply { setBounds(0, 0, 100, 100) }
        ModCore.v2(15, drawable, 42L)
        val bmp2 = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        ModCore.v2(18, drawable, Canvas(bmp2))
        ModCore.v2(16, drawable, Canvas(bmp2))
        assertTrue(painted(bmp2))

        val row = FrameLayout(app).apply { addView(avatar) }
        // Decorating a group row (no peer, flag 0x100) that contains the avatar stops its frame
        // from drawing, so the third bitmap stays blank.
        ModCore.decorateListTitle(row, HostChatItem(900L, null, u = 0x100L), "Group")
        val bmp3 = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        ModCore.v2(14, avatar, Canvas(bmp3))
        assertFalse(painted(bmp3))
    }

    @Test fun aPlainAvatarInsideAClippedOneKeepsTheClipAndGroupFramesKeepTheirStroke() {
        // With frame_style 2, the inner avatar's 17/14 pair runs nested inside the outer pair. Red
        // painted before the outer 14 must leave corner pixel (1,1) transparent, so the outer clip
        // still applies after the inner pair.
        ModPrefs.putInt(app, "frame_style", 2)
        val outer = View(app).apply { layout(0, 0, 100, 100) }
        ModCore.v2(13, outer, HostUser(42L))
        val inner = View(app).apply { layout(0, 0, 100, 100) }
        val bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        ModCore.v2(17, outer, canvas)
        ModCore.v2(17, inner, canvas)
        ModCore.v2(14, inner, canvas)
        canvas.drawColor(Color.RED)
        ModCore.v2(14, outer, canvas)
        assertEquals(0, bmp.getPixel(1, 1))

        ModPrefs.putInt(app, "frame_style", 1)
        // With frame_style 1, an avatar whose shape field names Squircle must still draw its
        // stroke: at least 3 of the first 10 pixels on row 50 are painted.
        val group = HostAvatar(app, HostKind("Squircle")).apply { layout(0, 0, 100, 100) }
        ModCore.v2(13, group, HostUser(42L))
        val bmp2 = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        ModCore.v2(14, group, Canvas(bmp2))
        assertTrue((0 until 10).count { bmp2.getPixel(it, 50) != 0 } >= 3)
    }

    /**
     * True as soon as any pixel of the 100x100 bitmap is not the all-zero transparent value.
     */
    private fun painted(b: Bitmap) = (0 until 100).any { x -> (0 until 100).any { y -> b.getPixel(x, y) != 0 } }
}
