/*
 * Runs the mod's network features end to end against local HTTP stub servers: cloud state sync,
 * badge sync, code redemption, online music search with preview playback, and the update checker.
 * Tests start stubs on port 0, and point() writes each stub's loopback URL into a "mod.url.<name>"
 * system property. point() also remembers the property's earlier value and the server, so tearDown
 * can stop the servers and restore the properties. Background jobs are waited for with await(),
 * which polls a condition and fails after ten seconds.
 */
package her.mod

import android.content.Intent
import android.text.style.ForegroundColorSpan
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.JsonStore
import stubs.MusicSearch
import stubs.RedeemServer
import stubs.UpdateStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.file.Paths

/** The mod's network jobs against the local servers in stubs/, reached through ModPrefs.url. */
@RunWith(RobolectricTestRunner::class)
class ModNetTest {
    /**
     * Each publish() call takes a fresh folder from this rule for its update store, so stores
     * published in one test never share files.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = Boot.app
    /**
     * Holds every server handed to point(). tearDown stops them all with no delay, and the
     * store-down test stops them early so the check fails.
     */
    private val servers = mutableListOf<HttpServer>()
    /**
     * Maps a property name to its value from before the test first overrode it. A null value means
     * the property was unset, so tearDown clears it instead of setting it.
     */
    private val saved = mutableMapOf<String, String?>()

    @Before fun setUp() {
        resetMod()
        // an update check left in flight or a sheet left open by an earlier test blocks the next one
        ModUpdater::class.java.getDeclaredField("dialogShowing").apply { isAccessible = true }.setBoolean(null, false)
        (ModUpdater::class.java.getDeclaredField("CHECK_IN_FLIGHT").apply { isAccessible = true }.get(null)
            as java.util.concurrent.atomic.AtomicBoolean).set(false)
    }

    @After fun tearDown() {
        servers.forEach { it.stop(0) }
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    /** Points the mod's URL of that name at a started server, and gives that URL. */
    private fun point(name: String, server: HttpServer, path: String = ""): String {
        val key = "mod.url.$name"
        // Only the first override of a name records the earlier value. So when publish() points
        // CATALOG_URL again within one test, the value from before the test is still the one
        // restored.
        if (key !in saved) saved[key] = System.getProperty(key)
        if (server !in servers) servers += server
        return "http://127.0.0.1:${server.address.port}$path".also { System.setProperty(key, it) }
    }

    /**
     * Polls done about every 20 ms, calling idle() before each sleep. After ten seconds it throws
     * an AssertionError naming what was awaited.
     */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Collects every EditText under v depth first, in child order, so index 0 and 1 are the first
     * and second fields a sheet lays out. Null and other leaf views add nothing.
     */
    private fun edits(v: View?): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads a body through the mod's own client. Callers check it with ?.contains, so a null reply
     * counts as not yet done.
     */
    private fun get(url: String) = ModCloud.httpRequest("GET", url, null)

    /**
     * Seeds peer 7001 and a grant for it in the store. Then it checks three things: startup
     * uploads the own record under id 42, the peer's record comes back into the cache, and the
     * stored grant gives 7001 no official badge.
     */
    @Test fun cloudStartUploadsOwnStateFetchesPeersAndRefusesForeignGrants() {
        val db = point("RTDB_BASE", JsonStore.start(0), "/db")
        // The asserts below read f back as frameStyle, fc through getUserFrameColor, mt as
        // musicTitle, nc as the name span's colour, and vb as the suffix of the decorated name.
        ModCloud.httpRequest("PUT", "$db/users/7001.json",
            """{"u":7001,"t":1,"f":3,"fc":-65536,"mt":"Tune","ma":"Peer","mi":2,"mp":"","vb":"chill","nc":-16776961}""")
        ModCloud.httpRequest("PUT", "$db/grants/7001.json", """{"tok":"0123456789abcdef","m":6}""")
        ModPrefs.putStr(app, "self_vibe", "on air")
        startMain()
        await("own state uploaded") { get("$db/users/42.json")?.contains("\"vb\":\"on air\"") == true }

        // The first call only sets off the peer fetch, so the decorated name is taken again once
        // the cache holds the record.
        ModCore.decorateGroupSender(7001L, "Peer")
        await("peer fetched") { ModBadges.PEER_CACHE[7001L]?.musicTitle == "Tune" }
        val name = ModCore.decorateGroupSender(7001L, "Peer") as Spanned
        // The vibe is appended after two spaces: Peer becomes "Peer  chill".
        assertTrue(name.toString(), name.endsWith("  chill"))
        assertEquals(-16776961, name.getSpans(0, 1, ForegroundColorSpan::class.java).single().foregroundColor)
        assertEquals(3, ModBadges.PEER_CACHE[7001L]!!.frameStyle)
        assertEquals(-65536, ModCloud.getUserFrameColor(app, 7001L, false))
        assertNull(ModBadges.OFFICIAL_BADGES[7001L])
    }

    @Test fun cloudBadgeSyncFillsTheStripAndKeepsOrDropsOnNull() {
        val badges = point("RTDB_CLOUD_BADGES", JsonStore.start(0), "/app/cloudBadges")
        ModCloud.httpRequest("PUT", "$badges/7002.json", """{"p":["vip","supporter"]}""")
        val act = startMain()
        var synced = false
        HerBadgesV3.syncAllAsync(act, true) { synced = true }
        await("badges synced") { synced }
        // "Всего: 2" counts the two ids stored under p.
        assertTrue(texts(HerBadgesUI.buildProfileBadgesStrip(act, 7002L, false)).contains("Всего: 2"))

        // a store with nothing in it answers null: the bulk sync keeps what it has, a user's fetch drops the user
        ModCloud.httpRequest("PUT", "$badges.json", "null")
        HerBadgesV3.syncAllBlocking(act, true)
        assertEquals(2, HerBadgesV3.getOrderedBadgeIds(act, 7002L, false, 0).size)
        HerBadgesV3.fetchPeerBlocking(act, 7002L)
        assertTrue(HerBadgesV3.getOrderedBadgeIds(act, 7002L, false, 0).isEmpty())
    }

    /**
     * Drives the redeem sheet against a stub that refuses GIFT42. Blank input is caught by both
     * buttons, each refusal keeps the sheet open and leaves own badges unchanged, and a stopped
     * server gives the no-answer message.
     */
    @Test fun redeemModalShowsTheServersRefusalAndCatchesABlankCode() {
        val server = RedeemServer.start(0)
        point("REDEEM_API_URL", server, "/api/redeem")
        val act = startMain()
        // Own badge ids before any attempt; every refusal below must leave them equal.
        val before = HerBadgesV3.getOrderedBadgeIds(act, 42L, true, 0)
        HerBadgesUI.showRedeemModal(act, "", 0L, null)
        val sheet = latestDialog()!!.window!!.decorView
        val code = edits(sheet).first()
        click(sheet, "Проверить")
        await("blank lookup caught") { texts(sheet).contains("Введите код активации") }
        code.setText("GIFT42")
        click(sheet, "Активировать")
        await("redeem refused") { texts(sheet).contains("Код не найден или отозван") }
        // A single space counts as blank on the activate path too.
        code.setText(" ")
        click(sheet, "Активировать")
        await("blank redeem caught") { texts(sheet).contains("Введите код значка") }
        code.setText("GIFT42")
        click(sheet, "Проверить")
        await("lookup refused") { texts(sheet).contains("Код не найден или отозван") }
        assertTrue(latestDialog()!!.isShowing)
        assertEquals(before, HerBadgesV3.getOrderedBadgeIds(act, 42L, true, 0))

        // a mistyped recipient is refused on the spot, not redeemed for the chip's own profile
        edits(sheet)[1].setText("42x")
        click(sheet, "Активировать")
        await("bad recipient caught") { texts(sheet).contains("Некорректный MAX ID получателя") }
        // The refusal text from the earlier lookup no longer shows.
        assertFalse(texts(sheet).contains("Код не найден или отозван"))

        // Stopping the stub makes the next lookup fail to connect; only the prefix of that message
        // is checked.
        server.stop(0)
        click(sheet, "Проверить")
        await("server down") { texts(sheet).any { it.startsWith("Нет ответа от сервера") } }
    }

    /**
     * The search stub serves stubs/music.tsv. One query finds nothing, "paper boats" finds two
     * tracks, and the first track's preview is streamed. Choosing it then updates the current
     * track, the own preview URL and the cloud record.
     */
    @Test fun musicSearchFindsATermPlaysItsPreviewAndSavesTheChoice() {
        point("SEARCH_URL", MusicSearch.start(0, Paths.get("stubs/music.tsv")), "/search")
        val db = point("RTDB_BASE", JsonStore.start(0))
        val act = startMain()
        ModMusicV2.showOnlineSearchDialog(act, null)
        val sheet = latestDialog()!!.window!!.decorView
        val query = edits(sheet).single()
        query.setText("no such song")
        click(sheet, "Найти")
        await("nothing found") { texts(sheet).contains("Ничего не найдено. Попробуйте другой запрос.") }
        query.setText("paper boats")
        click(sheet, "Найти")
        await("tracks found") { texts(sheet).containsAll(listOf("Morning Rain", "Silver Lines")) }

        // The preview URL is built on the search stub's port, read back from the property point()
        // set, so it reaches the same server as the search.
        val preview = "http://127.0.0.1:${URI(System.getProperty("mod.url.SEARCH_URL")).port}/preview/0.wav"
        // ShadowMediaPlayer only prepares sources it has media info for; this one lasts 30 000 ms
        // and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), ShadowMediaPlayer.MediaInfo(30_000, 0))
        ((find(sheet, "Morning Rain")!!.parent.parent as ViewGroup).getChildAt(0)).performClick()
        await("preview playing") { ModMusicV2.isStreamingUrl(preview) && player()?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED }

        // Choosing stops the preview and makes the track current for own id 42, and the choice
        // then reaches the store as mt.
        click(sheet, "Выбрать")
        assertFalse(ModMusicV2.isStreamingUrl(preview))
        assertEquals("Morning Rain", ModMusic.currentTrack(act).title)
        assertEquals(preview, ModCloud.getPeerPreviewUrl(act, 42L, true))
        await("track uploaded") { get("$db/users/42.json")?.contains("\"mt\":\"Morning Rain\"") == true }
    }

    @Test fun playStopPlayBeforeThePlayerIsBuiltLeavesOnePlayer() {
        // No server listens here; the shadow player needs only the media info added below.
        val preview = "http://127.0.0.1:9/preview/1.wav"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), ShadowMediaPlayer.MediaInfo(30_000, 0))
        val made = mutableListOf<android.media.MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { mp, _ -> synchronized(made) { made += mp } }
        // EXEC is read by reflection and held busy by a task waiting on gate, so the three toggles
        // below are all queued before any player exists.
        val exec = ModMusicV2::class.java.getDeclaredField("EXEC").apply { isAccessible = true }
            .get(null) as java.util.concurrent.ExecutorService
        val gate = java.util.concurrent.CountDownLatch(1)
        exec.execute { gate.await() }
        // Play, stop, play on the same URL while the executor is held.
        repeat(3) { ModMusicV2.toggleStreamPreview(app, preview, null) }
        gate.countDown()
        // Waits on an empty task submitted after the toggles before polling for the started
        // player.
        exec.submit {}.get()
        await("preview playing") { player()?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED }
        ModMusicV2.stopStream()
        ShadowMediaPlayer.setCreateListener(null)
        // After stopStream, every player created during the test must be in END. A second player
        // left running would add another state to this list.
        assertEquals(listOf(ShadowMediaPlayer.State.END), synchronized(made) { made.map { shadowOf(it).state }.distinct() })
    }

    /**
     * Reads the static streamPlayer field; it is null while no preview is built.
     */
    private fun player() = ModMusicV2::class.java.getDeclaredField("streamPlayer").apply { isAccessible = true }
        .get(null) as android.media.MediaPlayer?

    /** Publishes an APK on the update store under the app's name in MANIFEST_URL; gives the store's folder for it. */
    private fun publish(version: String, apk: ByteArray): File {
        val dir = tmp.newFolder()
        val store = UpdateStore.start(0, dir.toPath())
        val name = URI(ModUpdater.MANIFEST_URL).path.split('/')[1]
        point("CATALOG_URL", store, "/catalog.json")
        // The APK is uploaded with a PUT carrying the version as a query parameter, and the store
        // must answer 201.
        val conn = URL("http://127.0.0.1:${store.address.port}/$name/update.apk?version=$version").openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.doOutput = true
        conn.outputStream.use { it.write(apk) }
        assertEquals(201, conn.responseCode)
        // The store keeps the upload under this folder; the bad-hash test overwrites update.apk in
        // it.
        return File(dir, name)
    }

    /**
     * Lets the shadow package manager allow install requests before clicking the check button.
     * Returns the settings activity so tests can inspect the intents it starts.
     */
    private fun checkFromSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also {
        shadowOf(it.packageManager).setCanRequestPackageInstalls(true)
        click(it.window.decorView, "Проверить обновления")
    }

    @Test fun updateCheckFindsANewerVersionDownloadsItAndStartsTheInstall() {
        // Each byte is its index times 31, truncated to a byte, so the array comparison below
        // catches a cut or reordered download.
        val apk = ByteArray(40_000) { (it * 31).toByte() }
        publish("9.0.0", apk)
        val settings = checkFromSettings()
        await("update sheet") { dialogTexts().contains("Обновить сейчас") }
        assertTrue(dialogTexts().any { it.endsWith(" 9.0.0") })
        click(latestDialog()!!.window!!.decorView, "Обновить сейчас")
        // The install is the next activity the settings screen starts. It is a view intent for the
        // APK MIME type, through the authority package + .provider, naming the single file left in
        // cache/updates.
        await("install started") { shadowOf(settings).peekNextStartedActivity() != null }
        val install = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${settings.packageName}.provider", install.data!!.authority)
        val downloaded = File(settings.cacheDir, "updates").listFiles()!!.single()
        assertEquals(downloaded.name, install.data!!.lastPathSegment)
        assertArrayEquals(apk, downloaded.readBytes())
    }

    @Test fun automaticCheckOnTheMainScreenShowsTheUpdateSheet() {
        publish("9.0.2", ByteArray(10))
        startMain()
        await("update sheet") { dialogTexts().contains("Обновить сейчас") }
    }

    /**
     * Publishes 2.5.10 and then 2.6.0, and each is offered in turn. Then 2.4.11 is published, and
     * the settings check answers it with the toast naming MOD_VERSION_NAME.
     */
    @Test fun versionsWithPartsOfTenOrMoreCompareByTheirParts() {
        publish("2.5.10", ByteArray(10))
        startMain()
        await("update sheet") { dialogTexts().contains("Обновить сейчас") }
        latestDialog()!!.dismiss()
        idle()
        // a later release whose parts once summed to the dismissed one's code is still offered
        publish("2.6.0", ByteArray(10))
        // The stored time of the last check is zeroed before the second automatic check on the
        // next startMain.
        ModPrefs.putLong(app, "update_last_check_ts", 0L)
        startMain()
        await("newer sheet") { dialogTexts().any { it.endsWith(" 2.6.0") } }
        latestDialog()!!.dismiss()
        idle()

        publish("2.4.11", ByteArray(10))
        checkFromSettings()
        await("older is not newer") { ShadowToast.getTextOfLatestToast()?.endsWith(" " + ModUpdater.MOD_VERSION_NAME) == true }
    }

    /**
     * Covers three outcomes of the settings check: a download that fails verification, a published
     * version equal to MOD_VERSION_NAME, and a store that does not answer.
     */
    @Test fun updateCheckRefusesABadHashAndSaysWhenNothingIsNewerOrTheStoreIsDown() {
        // After publishing, the stored APK is overwritten with other bytes of the same length, so
        // what is served no longer matches the upload.
        File(publish("9.0.1", ByteArray(2_000) { 1 }), "update.apk").writeBytes(ByteArray(2_000) { 2 })
        val settings = checkFromSettings()
        await("update sheet") { dialogTexts().contains("Обновить сейчас") }
        val sheet = latestDialog()!!.window!!.decorView
        click(sheet, "Обновить сейчас")
        await("download refused") { texts(sheet).contains("Повторить") }
        // No install intent may be started after the refused download.
        assertNull(shadowOf(settings).peekNextStartedActivity())
        latestDialog()!!.dismiss()
        idle()

        publish(ModUpdater.MOD_VERSION_NAME, ByteArray(10))
        checkFromSettings()
        await("up to date") { ShadowToast.getTextOfLatestToast().endsWith(" " + ModUpdater.MOD_VERSION_NAME) }

        // Stops every store started so far, including the one CATALOG_URL points at.
        servers.forEach { it.stop(0) }
        checkFromSettings()
        await("store down") { ShadowToast.getTextOfLatestToast().startsWith("Не удалось получить версию") }
    }
}
