package com.daldeto.theme

import android.app.AlertDialog
import android.content.ClipboardManager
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
import org.junit.Assert.assertNotNull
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

    private val app get() = RuntimeEnvironment.getApplication()
    private val pref get() = app.getSharedPreferences("Pref_file_local", 0)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var catalogue = File("stubs/cell_items.json").readText()
    private val ownPackage = "com.daldeto.sunny.beach.theme"
    private val launcherPackage = "com.example.launcher"

    @Before
    fun serve() {
        server.createContext("/cell_items.json") { exchange ->
            val body = catalogue.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("cell_items_url", "http://127.0.0.1:${server.address.port}/cell_items.json")
        Main.SETTING_PACKAGE = ""
        Main.SETTING_COMPONENT = ""
    }

    @After
    fun stop() = server.stop(0)

    private fun idle(until: () -> Boolean = { false }) {
        for (step in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(10)
        }
    }

    /** Starts the app; waits until the catalogue fills the grid, or a while when it should not. */
    private fun launch(loads: Boolean = true): Launcher {
        val activity = Robolectric.buildActivity(Launcher::class.java).setup().get()
        idle { loads && grid(activity).childCount > 1 }
        return activity
    }

    private fun grid(activity: Launcher) = activity.findViewById<RecyclerView>(R.id.cell_list)

    private fun header(activity: Launcher) = activity.findViewById<RecyclerView>(R.id.horizontal_view)

    private fun titles(activity: Launcher) = (1 until grid(activity).childCount).map {
        grid(activity).getChildAt(it).findViewById<TextView>(R.id.cell_name).text.toString()
    }

    private fun text(activity: Launcher, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun install(pack: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pack })

    private fun offline() =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun started(activity: Launcher) = shadowOf(activity).nextStartedActivity

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun tapYes(dialog: AlertDialog?) {
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    // Job 1; the README's start command runs this test and shows its printout.
    @Test
    fun startShowsMainLayoutAndLoadsCatalogue() {
        val activity = launch()
        assertTrue(activity.application is ThemeApp && Fresco.hasBeenInitialized())
        listOf(R.id.ib_rate, R.id.ib_share, R.id.ib_menu).forEach { assertNotNull(activity.findViewById(it)) }
        val layout = grid(activity).layoutManager as GridLayoutManager
        assertEquals(3, layout.spanCount)
        assertEquals(listOf(3, 1, 1), (0..2).map { layout.spanSizeLookup.getSpanSize(it) })
        val nextScreen = activity.findViewById<View>(R.id.next_screen)
        assertEquals(View.GONE, nextScreen.visibility)
        assertTrue(activity.findViewById<View>(R.id.pager_view).parent === nextScreen)
        println("Screen: ${text(activity, R.id.downloads)} | ${text(activity, R.id.start_action)} | ${titles(activity)}")
        assertEquals(listOf("Night City", "Autumn Forest", "Ocean Blue"), titles(activity))
    }

    // Job 2.
    @Test
    fun catalogueIsCachedAndListsNewestFirstWithoutOwnAndInstalledThemes() {
        install("com.daldeto.night.city.theme")
        val activity = launch()
        assertEquals(catalogue, File(activity.cacheDir, "settings.json").readText())
        assertEquals(launcherPackage, Main.SETTING_PACKAGE)
        assertEquals("com.example.launcher.APPLY_THEME", Main.SETTING_COMPONENT)
        assertEquals("12500 +Downloads", text(activity, R.id.downloads))
        assertEquals(listOf("Autumn Forest", "Ocean Blue", "Snow Peaks"), titles(activity))
    }

    // Job 2, its fallbacks: a catalogue that is not JSON, then offline without a copy and with one.
    @Test
    fun catalogueSurvivesInvalidJsonAndFallsBackToCachedCopy() {
        catalogue = "not json"
        val activity = launch(loads = false)
        assertEquals(1, grid(activity).childCount)
        assertFalse(activity.isFinishing)
        offline()
        File(app.cacheDir, "settings.json").delete()
        assertEquals(1, grid(launch(loads = false)).childCount)
        File(app.cacheDir, "settings.json").writeText(File("stubs/cell_items.json").readText())
        assertEquals(listOf("Night City", "Autumn Forest", "Ocean Blue"), titles(launch()))
    }
}
