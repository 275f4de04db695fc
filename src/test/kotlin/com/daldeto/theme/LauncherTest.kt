/*
 * Robolectric tests that start Launcher, serve the catalogue JSON from a local HttpServer on a
 * free port, and check each job through its visible result: grid rows, labels, started intents,
 * dialogs, preferences, cache files and log lines. Each test builds a fresh activity with
 * launch(), which drives the main looper and sleeps real time so the loader thread can finish.
 * Shadow package manager, connectivity and activity checks stand in for installed apps and the
 * network. State outside the activity, the static Main.SETTING_PACKAGE, the preferences and the
 * cache file, is reset or set up by hand where a test depends on it.
 */
package com.daldeto.theme

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeto.sunny.beach.theme.Launcher
import com.daldeto.sunny.beach.theme.ThemeApp
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/**
 * Each job of the app, started from Launcher as Android starts it, with the catalogue stand-in
 * (stubs/cell_items.json) served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    /**
     * A getter rather than a stored value, so each access uses the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val pref get() = app.getSharedPreferences("Pref_file_local", Context.MODE_PRIVATE)
    /**
     * Port 0 lets the system choose a free port; it is read back from server.address when the URL
     * is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val stub = File("stubs/cell_items.json").readText()
    /**
     * The handler reads this at request time, so a test that changes it before launching changes
     * what the app receives; JUnit builds a new instance per test, so each test starts from the
     * file text.
     */
    private var catalogue = stub
    private val ownPackage = "com.daldeto.sunny.beach.theme"
    private val launcherPackage = "com.example.launcher"

    @Before
    fun serve() {
        server.createContext("/cell_items.json") { exchange ->
            val body = catalogue.toByteArray()
            // The length is the byte count, which can exceed the character count for multi-byte
            // text.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Sets cell_items_url to this server and the port it was given.
        System.setProperty("cell_items_url", "http://127.0.0.1:${server.address.port}/cell_items.json")
        // A static field outlives each activity, so it is cleared before each test; the catalogue
        // test expects it to be filled in again from the catalogue.
        Main.SETTING_PACKAGE = ""
    }

    @After
    fun stop() = server.stop(0)

    private fun idle(until: () -> Boolean = { false }) {
        for (step in 0 until 100) {
            // Each step moves the main looper 50 ms of fake time and then sleeps 10 ms of real
            // time so background threads can post results; with the default condition all 100
            // steps run, about 5 s of looper time, while idle { true } runs exactly one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(10)
        }
    }

    /** Starts the app; waits until the catalogue fills the grid, or a while when it should not. */
    private fun launch(loads: Boolean = true): Launcher {
        val activity = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // More than one child is needed because child 0 is the header row; with loads = false the
        // condition is never true and the full wait runs.
        idle { loads && grid(activity).childCount > 1 }
        return activity
    }

    private fun grid(activity: Launcher) = activity.findViewById<RecyclerView>(R.id.cell_list)

    private fun header(activity: Launcher) = activity.findViewById<RecyclerView>(R.id.horizontal_view)

    /**
     * Starts at 1 to skip the header, and reads only children that are laid out.
     */
    private fun titles(activity: Launcher) = (1 until grid(activity).childCount).map {
        grid(activity).getChildAt(it).findViewById<TextView>(R.id.cell_name).text.toString()
    }

    private fun text(activity: Launcher, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun install(pack: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pack })

    private fun offline() =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * Each call removes the intent it returns from the recorded queue, so two clicks need two
     * calls; it gives null when nothing was started.
     */
    private fun started(activity: Launcher) = shadowOf(activity).nextStartedActivity

    /**
     * A dialog that has been dismissed counts as none.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun tapYes(dialog: AlertDialog?) {
        // The !! fails the test at once if no dialog is showing.
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle { true }
    }

    // Job 1; the README's start command runs this test and shows its printout.
    @Test
    fun startShowsMainLayoutAndLoadsCatalogue() {
        val activity = launch()
        assertTrue(activity.application is ThemeApp && Fresco.hasBeenInitialized())
        val layout = grid(activity).layoutManager as GridLayoutManager
        assertEquals(3, layout.spanCount)
        // Position 0, the header, spans all three columns; theme cells take one each.
        assertEquals(listOf(3, 1, 1), (0..2).map { layout.spanSizeLookup.getSpanSize(it) })
        val nextScreen = activity.findViewById<View>(R.id.next_screen)
        assertEquals(View.GONE, nextScreen.visibility)
        // The pager sits directly inside the overlay, which starts hidden.
        assertTrue(activity.findViewById<View>(R.id.pager_view).parent === nextScreen)
        println("Screen: ${text(activity, R.id.downloads)} | ${text(activity, R.id.start_action)} | ${titles(activity)}")
        assertEquals(listOf("Night City", "Autumn Forest", "Ocean Blue"), titles(activity))
    }

    // Job 2.
    @Test
    fun catalogueIsCachedAndListsNewestFirstWithoutOwnAndInstalledThemes() {
        install("com.daldeto.night.city.theme")
        val activity = launch()
        // The cache file holds exactly the text that was served.
        assertEquals(catalogue, File(activity.cacheDir, "settings.json").readText())
        assertEquals(launcherPackage, Main.SETTING_PACKAGE)
        assertEquals("com.example.launcher.APPLY_THEME", Main.SETTING_COMPONENT)
        assertEquals("12500 +Downloads", text(activity, R.id.downloads))
        assertEquals(listOf("Autumn Forest", "Ocean Blue", "Snow Peaks"), titles(activity))
        // A list from the loader thread reaches the grid only on the UI thread.
        val adapter = grid(activity).adapter as CellAdapter
        // The list is sent from another thread; the join ensures that thread has finished before
        // the count is checked.
        Thread { adapter.update(0, emptyList()) }.apply { start(); join() }
        // The count still includes the header plus three themes, so the change has not been
        // applied yet.
        assertEquals(4, adapter.itemCount)
        idle { true }
        // After one looper step only the header remains, so the update was posted to the main
        // thread.
        assertEquals(1, adapter.itemCount)
    }

    // Job 2, its fallbacks: a catalogue that is not JSON, then offline without a copy and with one.
    @Test
    fun catalogueSurvivesInvalidJsonAndFallsBackToCachedCopy() {
        catalogue = "not json"
        val activity = launch(loads = false)
        // Only the header is laid out, and the activity keeps running despite the bad JSON.
        assertEquals(1, grid(activity).childCount)
        assertFalse(activity.isFinishing)
        offline()
        File(app.cacheDir, "settings.json").delete()
        // Offline and with no cached file, the grid again holds only the header.
        assertEquals(1, grid(launch(loads = false)).childCount)
        File(app.cacheDir, "settings.json").writeText(stub)
        // Offline with a cached copy, the list is read from that file.
        assertEquals(listOf("Night City", "Autumn Forest", "Ocean Blue"), titles(launch()))
    }

    // Job 3.
    @Test
    fun themeTapOpensItsStorePage() {
        val activity = launch()
        val cell = grid(activity).getChildAt(1)
        assertTrue(cell.findViewById<SimpleDraweeView>(R.id.cell_thumb).hasController())
        cell.performClick()
        // With activity checks off, the store intent is recorded even though nothing resolves it.
        assertEquals("market://details?id=com.daldeto.night.city.theme", started(activity).dataString)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.daldeto.night.city.theme"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo() })
        // From here, starting an intent that nothing resolves throws; only the web URL is
        // registered, so the second click proves the app falls back to the browser link when the
        // store intent fails.
        shadowOf(app).checkActivities(true)
        cell.performClick()
        assertEquals(web.dataString, started(activity).dataString)
    }

    // Job 4.
    @Test
    fun headerShowsDownloadsAndApplyLabel() {
        val activity = launch()
        assertEquals("12500 +Downloads", text(activity, R.id.downloads))
        assertEquals("Apply (Ad)", text(activity, R.id.start_action))
        install(launcherPackage)
        // The label is decided at start, so a new launch is needed to see it change.
        assertEquals("Apply", text(launch(), R.id.start_action))
    }

    // Job 5.
    @Test
    fun previewOpensAtScreenshotClosesOnTapAndBack() {
        val activity = launch()
        val nextScreen = activity.findViewById<View>(R.id.next_screen)
        val pager = activity.findViewById<RecyclerView>(R.id.pager_view)
        // Reads the header's last fully visible item; it shows whether closing the preview scrolls
        // the header.
        val shown = { (header(activity).layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() }
        assertEquals(0, shown())
        header(activity).getChildAt(1).performClick()
        idle()
        assertEquals(View.VISIBLE, nextScreen.visibility)
        // The pager opened at the tapped screenshot, index 1.
        assertEquals(1, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        pager.getChildAt(0).performClick()
        idle()
        assertEquals(View.GONE, nextScreen.visibility)
        // Closing by a tap leaves the header scrolled to the page that was showing.
        assertEquals(1, shown())
        header(activity).getChildAt(0).performClick()
        activity.onBackPressed()
        // The first back press closes the open preview instead of the activity.
        assertEquals(View.GONE, nextScreen.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // Job 6, the launcher installed.
    @Test
    fun applyStartsInstalledLauncherAndCloses() {
        install(launcherPackage)
        val activity = launch()
        activity.findViewById<View>(R.id.start_action).performClick()
        val intent = started(activity)
        assertEquals("com.example.launcher.APPLY_THEME", intent.action)
        assertEquals(launcherPackage, intent.`package`)
        // Masking checks that this flag is set whatever other flags are present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(ownPackage, intent.getStringExtra("package"))
        assertTrue(pref.getLong(Main.KEY_APPLY_TIME, 0L) > 0L)
        // The default of -1 tells a count reset to 0 apart from a missing key.
        assertEquals(0, pref.getInt(Main.KEY_RATE_COUNT, -1))
        assertTrue(activity.isFinishing)
    }

    // Job 6, the launcher missing.
    @Test
    fun applyWithoutLauncherOffersItsStorePage() {
        val activity = launch()
        activity.findViewById<View>(R.id.start_action).performClick()
        tapYes(dialog())
        assertEquals("market://details?id=$launcherPackage", started(activity).dataString)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Confirming also copies this app's package name to the clipboard.
        assertEquals(ownPackage, clip.getItemAt(0).text)
    }

    // Job 6, no launcher named or its start failing: an error online, a retry offline.
    @Test
    fun applyErrorsOnlineAndRetriesOffline() {
        install(launcherPackage)
        // The launcher package exists, but nothing resolves its apply action, so starting it fails
        // and online this shows the second error message.
        shadowOf(app).checkActivities(true)
        val activity = launch()
        activity.findViewById<View>(R.id.start_action).performClick()
        assertEquals(app.getString(R.string.alert_dialog_message2_error), shadowOf(dialog()).message)
        assertFalse(activity.isFinishing)
        // Cleared so the offline launch, which loads no catalogue, has no launcher named.
        Main.SETTING_PACKAGE = ""
        offline()
        val offlineActivity = launch(loads = false)
        offlineActivity.findViewById<View>(R.id.start_action).performClick()
        assertEquals(app.getString(R.string.alert_dialog_message1_error), shadowOf(dialog()).message)
        // The cached copy is written before Yes is tapped, so the retry that follows finds a
        // catalogue to load.
        File(app.cacheDir, "settings.json").writeText(stub)
        tapYes(dialog())
        idle { grid(offlineActivity).childCount > 1 }
        assertEquals("Night City", titles(offlineActivity).first())
    }

    // Job 7.
    @Test
    fun rateButtonAsksAndOpensOwnStorePage() {
        val activity = launch()
        activity.findViewById<View>(R.id.ib_rate).performClick()
        tapYes(dialog())
        assertEquals("market://details?id=$ownPackage", started(activity).dataString)
        // Confirming records when the user went to rate.
        assertTrue(pref.getLong(Main.KEY_RATE_TIME, 0L) > 0L)
    }

    // Job 8.
    @Test
    fun shareButtonSharesStoreLink() {
        val activity = launch()
        activity.findViewById<View>(R.id.ib_share).performClick()
        val chooser = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        val link = "https://play.google.com/store/apps/details?id=$ownPackage"
        // The share text is the share_app_temp string formatted with the store link.
        assertEquals(app.getString(R.string.share_app_temp, link), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    // Job 9.
    @Test
    fun menuButtonOpensPrivacyPolicy() {
        val activity = launch()
        activity.findViewById<View>(R.id.ib_menu).performClick()
        assertEquals("http://privacy.example/privacy_policy.html", started(activity).dataString)
    }

    // Job 10: shown after an apply and counted, then held back by the hour, the count and a rating.
    @Test
    fun ratingPopupShowsOnlyWhenItsRulesAllow() {
        val now = System.currentTimeMillis()
        // An apply one second ago with a count of 3 lets the popup show, and the launch raises the
        // count to 4.
        pref.edit().putLong(Main.KEY_APPLY_TIME, now - 1000L).putInt(Main.KEY_RATE_COUNT, 3).apply()
        launch()
        val popup = dialog()
        assertEquals(app.getString(R.string.alert_dialog_title_rate), shadowOf(popup).title)
        assertEquals(4, pref.getInt(Main.KEY_RATE_COUNT, 0))
        // The time it was shown is stored and is not earlier than the test's start.
        assertTrue(pref.getLong(Main.KEY_RATE_SHOW_TIME, 0L) >= now)
        popup!!.dismiss()
        // Each setting changes only the keys it names, so the others carry over from earlier
        // steps: the second clears the show time but leaves the count at 4, and the third, with
        // the show time still 0 and the count 0, is held back only by the rating time.
        val blocked = listOf(
            { pref.edit().putInt(Main.KEY_RATE_COUNT, 0).apply() },  // shown under an hour ago
            { pref.edit().putLong(Main.KEY_RATE_SHOW_TIME, 0L).putInt(Main.KEY_RATE_COUNT, 4).apply() },
            { pref.edit().putInt(Main.KEY_RATE_COUNT, 0).putLong(Main.KEY_RATE_TIME, now - 1000L).apply() }
        )
        for (setting in blocked) {
            setting()
            launch()
            assertNull(dialog())
        }
    }

    // Job 11: init and splash at start, and an ad on about one in five closes of the preview.
    @Test
    fun adCallsReachStandIn() {
        val activity = launch()
        for (close in 0 until 200) {
            // Init and splash make two log lines, so a third means a preview close produced an ad;
            // the loop stops there, or after 200 tries.
            if (ShadowLog.getLogsForTag("StartApp").size > 2) break
            header(activity).getChildAt(0).performClick()
            activity.onBackPressed()
        }
        val calls = ShadowLog.getLogsForTag("StartApp").map { it.msg }
        assertEquals(listOf("init YOUR_STARTAPP_APP_ID", "splash", "back-press ad"), calls)
        // Back presses here only closed the preview and never reached the activity.
        assertFalse(activity.isFinishing)
    }
}
