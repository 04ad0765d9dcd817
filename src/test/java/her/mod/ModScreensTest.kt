/*
 * Drives the mod's restyling hooks and its own screens under Robolectric, from the chat toolbar,
 * theme, bubbles and zoom through the settings screen, archive, badge sheets, deep links and music
 * cards. Tests build the host's main activity with startMain(), or build SettingsActivity and
 * RedeemActivity directly. They then find views by their shown Russian text, click them and check
 * prefs, intents, toasts or dialog texts. resetMod() runs before each test.
 */
package her.mod

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import one.me.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** A host theme object: colours in int fields. */
class HostTheme(@JvmField var accent: Int, @JvmField var text: Int)

/** Restyling and the mod's own screens. */
@RunWith(RobolectricTestRunner::class)
class ModScreensTest {
    private val app get() = Boot.app

    @Before fun setUp() = resetMod()

    @Test fun restylingHidesCallsRecoloursTheThemeAndSizesBubblesAndZoom() {
        val act = startMain()
        // The call button is found by its content description; it stays visible until hide_calls
        // is set.
        val call = ImageView(act).apply { contentDescription = "Аудиозвонок" }
        val toolbar = LinearLayout(act).apply { addView(call) }
        ModCore.styleChatToolbar(toolbar)
        assertEquals(View.VISIBLE, call.visibility)
        ModPrefs.putBool(act, "hide_calls", true)
        ModCore.styleChatToolbar(toolbar)
        assertEquals(View.GONE, call.visibility)

        ModPrefs.putStr(act, "theme_mode", "mono")
        val theme = HostTheme(0xFF7C4DFF.toInt(), 0xFF000000.toInt())
        // In mono mode transformTheme recolours accent in place and returns the same object,
        // leaving text alone. A second pass keeps the recoloured accent.
        assertSame(theme, ModCore.transformTheme(theme))
        val recoloured = theme.accent
        assertNotEquals(0xFF7C4DFF.toInt(), recoloured)
        assertEquals(0xFF000000.toInt(), theme.text)
        ModCore.transformTheme(theme)
        assertEquals(recoloured, theme.accent)

        val density = act.resources.displayMetrics.density
        ModPrefs.putInt(act, "bubble_radius_dp", 14)
        // The radius is the pref in dp times the display density; for example, 14 dp at density 2
        // gives 28 px.
        assertEquals(14 * density, ModCore.getBubbleMainRadiusPx(30f), 0.01f)
        // By default the alpha passes through; with card_alpha at 204, 255 reads 204.
        assertEquals(255, ModCore.getBubbleAlpha(255))
        ModPrefs.putInt(act, "card_alpha", 204)
        assertEquals(204, ModCore.getBubbleAlpha(255))

        ModZoom.setZoomPercent(act, 120)
        // Styling the bottom bar applies zoom to the activity's density: 120% makes it 1.2 times
        // the original, and applyToContext at 100% puts it back.
        ModCore.styleBottomBar(FrameLayout(act))
        assertEquals(density * 1.2f, act.resources.displayMetrics.density, 0.01f)
        ModZoom.setZoomPercent(act, 100)
        ModZoom.applyToContext(act)
        assertEquals(density, act.resources.displayMetrics.density, 0.01f)
    }

    @Test fun fontWeightKeepsEachOriginalsFamily() {
        // Weight 700 applied to serif and monospace originals must give different typefaces, so
        // each family is kept.
        ModPrefs.putInt(app, "font_weight", 700)
        val serif = ModFonts.resolveTypeface(app, Typeface.SERIF, 400)
        assertNotSame(serif, ModFonts.resolveTypeface(app, Typeface.MONOSPACE, 400))
    }

    @Test fun settingsGearBadgeTurnsOnSmoothlyPast360() {
        val gear = DuotoneUI.GearSpinnerView(app, 0, -1).apply { layout(0, 0, 48, 48) }
        fun badgeTurn(deg: Float): Float {
            gear.setAngleDeg(deg)
            val turns = mutableListOf<Float>()
            // This Canvas records each rotate it is given; the first recorded angle is taken as
            // the badge's turn.
            gear.draw(object : Canvas() { override fun rotate(d: Float) { turns += d; super.rotate(d) } })
            return turns.first()
        }
        // The badge's ten lobes repeat every 36°, so 350° → 370° turns it by 7° modulo 36.
        assertEquals(7f, ((badgeTurn(370f) - badgeTurn(350f)) % 36f + 36f) % 36f, 0.01f)
    }

    @Test fun dockStyledWhileAttachedSlidesThePillToTheNewTab() {
        val act = startMain()
        ModPrefs.putInt(act, "bar_style", 2)
        val bar = LinearLayout(act).apply { repeat(3) { addView(View(act), LinearLayout.LayoutParams(0, 100, 1f)) } }
        // The bar is attached at 600 by 200 and the looper is idled before styling, so it is
        // styled while attached.
        act.findViewById<ViewGroup>(android.R.id.content)!!.addView(bar, FrameLayout.LayoutParams(600, 200))
        idle()
        ModGlass.styleBottomBar(bar)
        idle()
        bar.getChildAt(2).isSelected = true
        ModGlass.onSelectionChanged(bar)
        // Three seconds on the main looper let the pill's slide finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The dock controller is kept as a view tag. Its private pos must reach 2, the index of
        // the selected child.
        val ctrl = bar.getTag(2137063474)!!
        val pos = ctrl.javaClass.getDeclaredField("pos").apply { isAccessible = true }.getFloat(ctrl)
        assertEquals(2f, pos, 0.05f)
    }

    @Test fun settingsOpenFromTheHostsCardWithCategoriesAndTools() {
        val act = startMain()
        val bar = LinearLayout(act).apply { addView(View(act)) }
        // The host's card is a frame holding bar. Clicking Открыть in bar must start
        // SettingsActivity, which is then built from that intent.
        ModCore.attachSettingsUI(FrameLayout(act).apply { addView(bar) })
        click(bar, "Открыть")
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val screen = settings.window.decorView
        val shown = texts(screen)
        for (c in listOf("Все", "Оформление", "Профиль", "Облако", "Архив", "Масштаб, стекло и свой цвет",
                "Открыть архив удалённых и правок (0)", "Поделиться стилем", "Сбросить настройки мода")) {
            assertTrue(c, c in shown)
        }
        // A long press on the title opens a dialog whose Погладить button answers with a text
        // starting "Поглажено: ".
        find(screen, "Настройки мода")!!.performLongClick()
        click(latestDialog()!!.window!!.decorView, "Погладить")
        assertTrue(dialogTexts().any { it.startsWith("Поглажено: ") })

        // 4096 bytes written to the cache are reported as 4 КБ after clearing, since 4096 / 1024 =
        // 4.
        File(settings.cacheDir, "junk").writeBytes(ByteArray(4096))
        click(screen, "Очистить кэш")
        assertEquals("Освобождено: 4 КБ", ShadowToast.getTextOfLatestToast())

        ModPrefs.putInt(settings, "bubble_radius_dp", 14)
        click(screen, "Сбросить настройки мода")
        click(latestDialog()!!.window!!.decorView, "Сбросить")
        // Confirming the reset brings the radius back to 20.
        assertEquals(20, ModPrefs.getBubbleRadiusDp(settings))
    }

    @Test fun accentSwatchRecoloursTheSettingsScreenAndResetGivesTheThemeBack() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        fun chipColour() = (find(settings.get().window.decorView, "Все")!!.background as GradientDrawable).color!!.defaultColor
        val themeAccent = chipColour()
        // The swatch is the second child of the row holding the ↺ button. Picking it stores the
        // accent in the palette and recolours the Все chip, and ↺ gives the theme's colour back.
        val reset = find(settings.get().window.decorView, "↺")!!
        (reset.parent as ViewGroup).getChildAt(1).performClick()
        idle()
        assertEquals(-8635667, ModPrefs.palette(settings.get()).accent)
        assertEquals(-8635667, chipColour())
        click(settings.get().window.decorView, "↺")
        assertEquals(themeAccent, chipColour())
    }

    @Test fun archiveKeepsEditedAndDeletedMessages() {
        val act = startMain()
        // Rendering id 3001 again with new text counts as an edit: the new text is shown and
        // "first" is archived as not deleted. Rendering 3002 with empty text marks "gone" deleted
        // and prefixes it with [Удалено].
        ModAyu.decorateRenderedText(HostMessage(77L, 3001L), "first")
        assertEquals("second", ModAyu.decorateRenderedText(HostMessage(77L, 3001L), "second"))
        ModAyu.decorateRenderedText(HostMessage(77L, 3002L), "gone")
        assertEquals("[Удалено] gone", ModAyu.decorateRenderedText(HostMessage(77L, 3002L), ""))
        assertEquals(listOf("first" to false, "gone" to true), ModAyu.getArchiveSnapshot(act).map { it.text to it.deleted })
        ModAyu.openArchiveScreen(act)
        assertTrue(dialogTexts().containsAll(listOf("gone", "first")))

        // With anti_delete off, an emptied message stays empty.
        ModPrefs.putBool(act, "anti_delete", false)
        ModAyu.decorateRenderedText(HostMessage(77L, 3003L), "kept")
        assertEquals("", ModAyu.decorateRenderedText(HostMessage(77L, 3003L), ""))
    }

    @Test fun badgeStripOpensTheBadgeSheetsAndTheCatalog() {
        val act = startMain()
        val strip = HerBadgesUI.buildProfileBadgesStrip(act, 42L, true)
        // The own strip shows ID: 42 and a count of one badge, and clicking the count opens a
        // sheet.
        assertTrue(texts(strip).any { it.endsWith("ID: 42") })
        click(strip, "Всего: 1")
        assertTrue(latestDialog()!!.isShowing)
        HerBadgesUI.showCatalogSheet(act)
        assertTrue(dialogTexts().size > 3)
        // Opening the redeem sheet with a code shows its title and both buttons.
        HerBadgesUI.showRedeemModal(act, "CODE1", 0L, null)
        assertTrue(dialogTexts().containsAll(listOf("Активация кода", "Проверить", "Активировать")))
    }

    @Test fun redeemAndThemeLinksOpenTheirSheetsThenFinish() {
        val themeLink = Uri.parse(HerThemeShare.exportCurrentStyleLink(app))
        // The redeem link reuses the theme link's scheme with host redeem, and the manifest must
        // route it to RedeemActivity.
        val redeemLink = Uri.parse(themeLink.scheme + "://redeem?code=GIFT42&peer=77")
        val resolved = app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, redeemLink), 0)
        assertEquals(RedeemActivity::class.java.name, resolved!!.activityInfo.name)

        val redeem = Robolectric.buildActivity(RedeemActivity::class.java, Intent(Intent.ACTION_VIEW, redeemLink)).setup().get()
        assertTrue(dialogTexts().contains("Активация кода"))
        assertFalse(redeem.isFinishing)
        latestDialog()!!.dismiss()
        idle()
        // RedeemActivity finishes once its sheet is dismissed, and for a theme link once Применить
        // стиль is clicked.
        assertTrue(redeem.isFinishing)

        val theme = Robolectric.buildActivity(RedeemActivity::class.java, Intent(Intent.ACTION_VIEW, themeLink)).setup().get()
        click(latestDialog()!!.window!!.decorView, "Применить стиль")
        assertTrue(theme.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, redeemLink)).setup().get()
        assertTrue(dialogTexts().contains("Активация кода"))
        // MainActivity opened with the same link shows the redeem sheet and marks its intent with
        // her_redeem_handled.
        assertTrue(main.intent.getBooleanExtra("her_redeem_handled", false))
    }

    @Test fun ownTrackCardAndPlaylistFollowTheChosenTrack() {
        val act = startMain()
        ModPrefs.putStr(act, "music_playlist", """[{"t":"One","a":"A","i":1},{"t":"Two","a":"B","i":3}]""")
        ModPrefs.putInt(act, "music_index", 1)
        // music_index 1 picks the second entry, Two.
        assertEquals("Two", ModMusic.currentTrack(act).title)
        ModMusicV2.applyTrackToProfile(act, "Found", "Artist", "")
        // Applying a found track replaces the current entry, so the playlist reads One, Found.
        assertEquals(listOf("One", "Found"), ModMusic.getPlaylist(act).map { it.title })
        var opened = 0
        val card = ModMusic.createMusicCard(act, true) { opened++ }
        // The own card reads "Моя музыка • title — artist" and a click runs the callback once; the
        // peer card shows "title — artist".
        assertTrue(texts(card).contains("Моя музыка • Found — Artist"))
        card.performClick()
        assertEquals(1, opened)
        val peer = ModMusic.createPeerMusicCard(act, ModBadges.PeerMeta(1, 1, 2, "Tune", "Peer", 0L))
        assertTrue(texts(peer).contains("Tune — Peer"))
        ModMusicV2.showOnlineSearchDialog(act, null)
        assertTrue(latestDialog()!!.isShowing)
    }
}
