/*
 * Exercises the mod's local rules with no servers. Boot.app supplies the context, resetMod() runs
 * before each test, and each test writes prefs or feeds hooks directly and then checks what the
 * readers give back.
 */
package her.mod

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The rules the hooks rest on: packets, badge masks, streak days and pref ranges. */
@RunWith(RobolectricTestRunner::class)
class ModRulesTest {
    private val app get() = Boot.app

    @Before fun setUp() = resetMod()

    /**
     * Appending to an already tagged text changes nothing. Stripping returns the plain text and
     * stores the sender's frame style and music icon under id 88.
     */
    @Test fun packetCarriesFrameAndTrackAndIsDroppedOnABadCrc() {
        ModPrefs.putInt(app, "frame_style", 7)
        ModMusic.updateCurrentMeta(app, "Song", "Band", 3)
        val sent = ModBadges.appendPeerTagIfEnabled(app, "hi").toString()
        assertEquals(sent, ModBadges.appendPeerTagIfEnabled(app, sent).toString())
        assertEquals("hi", ModBadges.detectAndStripPeerTag(app, 88L, 1L, sent).toString())
        assertEquals(7, ModBadges.getPeerFrameStyle(app, 88L, false))
        assertEquals(3, ModBadges.getPeerMeta(app, 88L).musicIcon)

        val last = sent.last()
        val broken = sent.dropLast(1) + (if (last == '\u200B') '\u200C' else '\u200B')
        assertEquals("hi", ModBadges.detectAndStripPeerTag(app, 89L, 1L, broken).toString())
        assertEquals("", ModBadges.getPeerMeta(app, 89L)?.musicTitle.orEmpty())

        ModPrefs.putBool(app, "badge_peer_tag", false)
        // With badge_peer_tag off, the text goes out untouched.
        assertEquals("hi", ModBadges.appendPeerTagIfEnabled(app, "hi"))
    }

    /**
     * Ids 42 and 90 both get only BADGE_HERMAX, so a peer tag grants no badge bits. Mask 6 maps to
     * verified and friend, and mask 0 maps to no ids.
     */
    @Test fun badgeMasksGrantOnlyWhatIsSignedOrLocal() {
        assertEquals(ModBadges.BADGE_HERMAX, ModBadges.getBadgesForUser(app, 42L, false))
        ModMusic.updateCurrentMeta(app, "Song", "Band", 1)
        ModBadges.detectAndStripPeerTag(app, 90L, 1L, ModBadges.appendPeerTagIfEnabled(app, "x"))
        assertEquals(ModBadges.BADGE_HERMAX, ModBadges.getBadgesForUser(app, 90L, false))
        assertEquals(listOf("verified", "friend").sorted(), HerBadgesV3.getOrderedBadgeIds(app, 91L, false, 6).sorted())
        ModPrefs.putBool(app, "badge_show_hermax", false)
        assertEquals(0, ModBadges.getBadgesForUser(app, 42L, false))
        assertTrue(HerBadgesV3.getOrderedBadgeIds(app, 92L, true, 0).isEmpty())
    }

    @Test fun streakCountsMutualDaysAndLapsesAfterAGap() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Own id is 42. A day with only own messages counts nothing, a message from 77 makes it a
        // mutual day, and a message dated three days back leaves the count of two unchanged.
        ModStreaks.observeChat(700L, true, 42L, 42L, now - day)
        assertEquals(0, ModStreaks.getRawStreakDays(app, 700L, true))
        ModStreaks.observeChat(700L, true, 42L, 77L, now - day)
        assertEquals(1, ModStreaks.getRawStreakDays(app, 700L, true))
        ModStreaks.observeChat(700L, true, 42L, 77L, now)
        ModStreaks.observeChat(700L, true, 42L, 42L, now)
        ModStreaks.observeChat(700L, true, 42L, 77L, now - 3 * day)
        assertEquals(2, ModStreaks.getRawStreakDays(app, 700L, true))
        // Two raw days still give an active streak of 0.
        assertEquals(0, ModStreaks.getActiveStreak(app, 700L, true))

        storeStreak(701L, 5)
        // The last mutual day is written straight into the streak prefs two days back, so the
        // cache is cleared before reading. That gap drops the stored 5 to 0.
        ModPrefs.streakPrefs(app).edit().putLong("mut_701", ModStreaks.todayEpochDay() - 2).commit()
        ModStreaks.invalidateCache()
        assertEquals(0, ModStreaks.getRawStreakDays(app, 701L, true))
    }

    @Test fun prefsAreClampedWhenRead() {
        // Readers clamp while the raw value stays stored. Radius 2 reads 4 and 40 reads 28, alpha
        // 100 reads 180, font 150 reads 130, frame 12 reads 8, icon 9 reads 4, and zoom 200 and 50
        // read 130 and 85.
        ModPrefs.putInt(app, "bubble_radius_dp", 2)
        assertEquals(4, ModPrefs.getBubbleRadiusDp(app))
        ModPrefs.putInt(app, "bubble_radius_dp", 40)
        assertEquals(28, ModPrefs.getBubbleRadiusDp(app))
        ModPrefs.putInt(app, "card_alpha", 100)
        assertEquals(180, ModPrefs.getCardAlpha(app))
        ModPrefs.putInt(app, "font_scale", 150)
        assertEquals(130, ModPrefs.getFontScale(app))
        assertEquals(150, ModPrefs.getInt(app, "font_scale", 100))
        ModPrefs.putInt(app, "frame_style", 8)
        assertEquals(8, ModPrefs.getFrameStyle(app))
        ModPrefs.putInt(app, "frame_style", 12)
        assertEquals(8, ModPrefs.getFrameStyle(app))
        ModPrefs.putInt(app, "music_icon", 9)
        assertEquals(4, ModPrefs.getMusicIcon(app))
        ModZoom.setZoomPercent(app, 200)
        assertEquals(130, ModZoom.getZoomPercent(app))
        ModZoom.setZoomPercent(app, 50)
        assertEquals(85, ModZoom.getZoomPercent(app))
    }

    /** Robolectric's timeout only interrupts the test thread, so the parse runs where a wait can give up on it. */
    @Test fun badgeShapeWithAStraySymbolStillEnds() {
        val shape = CompletableFuture.supplyAsync { HerSvgPath.buildPath("M0 0 L512 512\u000C0 512Z", 48f, 48f, 0f, 1f) }
        assertFalse(shape.get(20, TimeUnit.SECONDS).isEmpty)
    }
}
