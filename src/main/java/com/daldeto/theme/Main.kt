/*
 * Drives the app's single main screen, owned by the given activity: the constructor starts the ad
 * SDK, and `create` sets the layout, wires a three-column grid of cells, a horizontal pager and
 * toolbar buttons, then starts loading data into the cell adapter. Later taps call back into
 * `onThemeTap` and `onApplyTap`, which open store pages or hand off to another package's activity.
 * Shared preferences hold apply and rating timestamps plus a show counter. These decide whether
 * `loaded` offers a rating dialog, at most once per `create`. The lazy view properties must not be
 * read before `create` has set the layout.
 */
package com.daldeto.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeto.theme.pager.PagerView
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import kotlin.random.Random

class Main(val activity: Activity) {

    /**
     * Set true only at the end of `create` and false again in `destroy`; this class never reads
     * it.
     */
    var isAppRunning = false
    /**
     * Computed once in `create` from the stored timestamps and cleared on first use, so `loaded`
     * can show the popup at most once per session.
     */
    private var canShowPopup = false
    private val pref: SharedPreferences by lazy { activity.getSharedPreferences("Pref_file_local", Context.MODE_PRIVATE) }

    private val cellAdapter by lazy { CellAdapter(this) }
    /**
     * `findViewById` runs on first access only, so reading this before `setContentView` in
     * `create` would fetch from an empty view tree.
     */
    val nextScreen by lazy { activity.findViewById<View>(R.id.next_screen) }
    val pagerView by lazy { activity.findViewById<PagerView>(R.id.pager_view) }

    init {
        // Runs in the constructor, so the SDK is started before `create` asks it for a splash.
        StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID", true)
    }

    fun create(bundle: Bundle?) {
        StartAppAd.showSplash(
            activity,
            bundle,
            SplashConfig()
                .setTheme(SplashConfig.Theme.SKY)
                .setOrientation(SplashConfig.Orientation.PORTRAIT)
        )
        activity.setContentView(R.layout.main_layout)
        // Read only after the layout is set, so preferences written later in this session do not
        // change it until the next `create`.
        canShowPopup = readLocalSettings()
        activity.findViewById<RecyclerView>(R.id.cell_list).apply {
            layoutManager = GridLayoutManager(activity, 3).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // The header at position 0 takes all three spans; every other cell takes one.
                    override fun getSpanSize(position: Int): Int = if (position == 0) 3 else 1
                }
            }
            adapter = cellAdapter
        }
        // A pager tap first hides the next screen if it is showing, then moves the cell adapter to
        // the tapped position.
        pagerView.adapter = HorizontalAdapter(
            layoutId = R.layout.layout_horizontal_next,
            onItemClick = {
                if (nextScreen.visibility == View.VISIBLE) {
                    nextScreen.visibility = View.GONE
                }
                cellAdapter.updatePosition(it)
            }
        )
        // This path shows the rating dialog directly, with no preference check and no change to
        // the show counter.
        activity.findViewById<View>(R.id.ib_rate).setOnClickListener { askRating() }
        activity.findViewById<View>(R.id.ib_share).setOnClickListener {
            // Any failure, such as no app handling the share intent, is swallowed, and the tap
            // does nothing.
            try {
                val string = activity.getString(
                    R.string.share_app_temp,
                    "https://play.google.com/store/apps/details?id=${activity.packageName}"
                )
                activity.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, string),
                        "Share..."
                    )
                )
            } catch (ignored: Exception) {

            }
        }
        activity.findViewById<ImageButton>(R.id.ib_menu).setOnClickListener {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://privacy.example/privacy_policy.html"))
                )
            } catch (ignored: Exception) {

            }
        }
        // Set just before the adapter is handed to `HttpUtils.load`.
        isAppRunning = true
        HttpUtils.load(activity, cellAdapter)
    }

    fun onThemeTap(dataCell: DataCell) {
        try {
            // Tries the store app's scheme first; if that throws, the web page is opened instead,
            // outside any try.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dataCell.packageName)))
        } catch (ignored: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + dataCell.packageName)
                )
            )
        }
    }

    /**
     * Returns true when the press was used to hide the next screen, and false to let the caller
     * handle it. `nextInt(5) == 2` gives the ad callback a one-in-five chance.
     */
    fun back(): Boolean {
        if (nextScreen.visibility == View.VISIBLE) {
            nextScreen.visibility = View.GONE
            if (Random.nextInt(5) == 2) {
                StartAppAd.onBackPressed(activity)
            }
            return true
        }
        return false
    }

    fun destroy() {
        isAppRunning = false
    }

    fun onApplyTap() {
        // An empty or null package skips straight to the error dialogs below.
        if (!SETTING_PACKAGE.isNullOrEmpty()) {
            // Copied to a local, so the install callback and the launch use the same value even if
            // the companion field changes.
            val pack = SETTING_PACKAGE!!
            if (!isInstalled(activity, pack)) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_dialog_title_error2)
                    .setMessage(R.string.alert_dialog_message_error2)
                    .setPositiveButton(R.string.alert_dialog_yes_error2) { _, _ ->
                        install(pack)
                    }
                    .setNegativeButton(R.string.alert_dialog_no_error2, null)
                    .create()
                    .show()
                return
            }
            try {
                // `SETTING_COMPONENT!!` is used as the intent action; if it is null, the thrown
                // exception is caught and the error dialogs below are shown.
                activity.startActivity(
                    Intent(SETTING_COMPONENT!!)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setPackage(pack)
                        .putExtra("package", activity.packageName)
                )
                // Written only after the launch succeeded. Resetting the count to 0 and setting a
                // new apply time lets `readLocalSettings` allow the popup again.
                pref.edit()
                    .putLong(KEY_APPLY_TIME, System.currentTimeMillis())
                    .putInt(KEY_RATE_COUNT, 0)
                    .apply()
                // Closes every activity in this task after the hand-off.
                activity.finishAffinity()
                return
            } catch (ignored: Exception) {

            }
        }
        // Online, the dialog only reports the error; offline, its positive button retries
        // `HttpUtils.load` on the same adapter.
        if (isOnline(activity)) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.alert_dialog_title_error)
                .setMessage(R.string.alert_dialog_message2_error)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show()
        } else {
            AlertDialog.Builder(activity)
                .setTitle(R.string.alert_dialog_title_error)
                .setMessage(R.string.alert_dialog_message1_error)
                .setPositiveButton(R.string.alert_dialog_yes_error) { _, _ ->
                    HttpUtils.load(activity, cellAdapter)
                }
                .setNegativeButton(R.string.alert_dialog_no_error, null)
                .create()
                .show()
        }
    }

    /**
     * Opens the store page for the missing package and puts this app's package name on the
     * clipboard under the label "package".
     */
    private fun install(pack: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pack")))
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)?.let {
                it.setPrimaryClip(ClipData.newPlainText("package", activity.packageName))
            }
        } catch (ignored: Exception) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pack"))
            )
        }
    }

    // The rating popup is offered only after a theme was applied since the last rating,
    // at most a few times, and not more than once per hour.
    private fun readLocalSettings(): Boolean {
        val applyTime = pref.getLong(KEY_APPLY_TIME, 0L)
        // 0 means no apply has been recorded yet.
        if (applyTime == 0L) return false
        val rateTime = pref.getLong(KEY_RATE_TIME, 0L)
        // Rating records the current time, so an apply at 1000 with a rating at 2000 blocks the
        // popup until the next apply.
        if (applyTime <= rateTime) return false
        val rateCount = pref.getInt(KEY_RATE_COUNT, 0)
        // Counts 0 to 3 pass, so at most four popups follow each apply.
        if (rateCount > 3) return false
        val dialogShow = pref.getLong(KEY_RATE_SHOW_TIME, 0L)
        val delta = System.currentTimeMillis() - dialogShow
        // Requires more than 3,600,000 ms since the last show; a show 30 minutes ago gives
        // 1,800,000, so the result is false.
        return delta > 1000L * 60L * 60L
    }

    fun loaded() {
        if (canShowPopup) markRatingPref()
    }

    private fun markRatingPref() {
        // Cleared before anything else, so repeated `loaded` calls do nothing further.
        canShowPopup = false
        pref.edit().putLong(KEY_RATE_SHOW_TIME, System.currentTimeMillis()).apply()
        // The count is re-read from preferences, so it keeps growing across sessions until
        // `onApplyTap` resets it.
        pref.edit().putInt(KEY_RATE_COUNT, pref.getInt(KEY_RATE_COUNT, 0) + 1).apply()
        askRating()
    }

    /**
     * Only the positive button records the rating time; declining leaves the popup eligible after
     * the next hourly window.
     */
    private fun askRating() {
        val packageName = activity.packageName
        AlertDialog.Builder(activity)
            .setTitle(R.string.alert_dialog_title_rate)
            .setMessage(R.string.alert_dialog_message_rate)
            .setPositiveButton(R.string.alert_dialog_yes_rate) { _, _ ->
                pref.edit().putLong(KEY_RATE_TIME, System.currentTimeMillis()).apply()
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                    )
                } catch (ignored: Exception) {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }
            }
            .setNegativeButton(R.string.alert_dialog_no_rate, null)
            .create()
            .show()
    }

    companion object {
        /**
         * These keys live in "Pref_file_local" and are read or written only through `pref`.
         */
        const val KEY_APPLY_TIME = "Pref_key_apply_time"
        const val KEY_RATE_TIME = "Pref_key_rate_time"
        const val KEY_RATE_COUNT = "Pref_key_rate_count"
        const val KEY_RATE_SHOW_TIME = "Pref_key_dialog_show_time"
        /**
         * This class only reads these two fields; their empty defaults send `onApplyTap` to the
         * error dialogs.
         */
        var SETTING_PACKAGE: String? = ""
        var SETTING_COMPONENT: String? = ""
    }
}
