/*
 * Fetches the theme catalogue on a background thread and caches it as settings.json in the cache
 * directory. When the app is offline or the download is empty, it falls back to that cache.
 * Parsing sets Main's package and component settings as a side effect. It then hands the download
 * count and filtered theme list to CellAdapter.update, which moves them onto the UI thread.
 */
package com.daldeto.theme

import android.app.Activity
import android.util.Base64

import java.io.File
import java.net.URL

import org.json.JSONObject

object HttpUtils {

    fun load(activity: Activity, cellAdapter: CellAdapter) {
        Thread {
            val settingsFile = File(activity.cacheDir, "settings.json")
            val downloaded = if(isOnline(activity)) {
                // The URL comes from the cell_items_url system property when it is set, and from
                // the built-in default otherwise.
                val result = URL(System.getProperty("cell_items_url", "http://203.0.113.10/cell_items.json")).readText()
                if (result.isNotEmpty()) {
                    // Only a non-empty response overwrites the cache, so an empty reply keeps the
                    // last good copy.
                    settingsFile.writeText(result)
                }
                result
            } else ""
            // Fall back to the cached copy when nothing was downloaded.
            val output = if(downloaded.isEmpty() && settingsFile.exists()) {
                settingsFile.readText()
            } else downloaded
            // With neither a download nor a cache, the adapter is never updated and keeps its
            // header-only state.
            if (output.isNotEmpty()) {
                val parsed = parse(activity, output)
                cellAdapter.update(parsed.first, parsed.second)
            }
        }.start()
    }

    private fun parse(activity: Activity, content: String): Pair<Int, List<DataCell>> {
        val cellItems = ArrayList<DataCell>()
        // Stays 500 unless the catalogue has an entry for this app's own package.
        var downloads = 500
        try {
            // "settings" holds Base64 text in UTF-8 that must split on "&" into exactly two parts:
            // "a&b" sets package a and component b, and any other count leaves both unchanged.
            // Errors are swallowed so the themes still parse.
            JSONObject(content).getString("settings")
                .let { String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8) }
                .split("&")
                .takeIf { it.size == 2 }?.apply {
                    Main.SETTING_PACKAGE = this[0]
                    Main.SETTING_COMPONENT = this[1]
                }
        } catch (ignored: Exception) {

        }
        try {
            JSONObject(content).getJSONArray("themes")?.takeIf { it.length() > 0 }?.let { array ->
                val apkName = activity.packageName
                for (index in 0 until array.length()) {
                    val cell = array.getJSONObject(index).toCell()
                    // This app's own entry supplies the download count and is never listed. Themes
                    // already installed are skipped.
                    if (cell.packageName == apkName) {
                        downloads = cell.downloadCounts
                    } else if (!isInstalled(activity, cell.packageName)) {
                        cellItems.add(cell)
                    }
                }
            }
        } catch (ignored: Exception) {

        }
        // DescendingComparator sorts the list only when there are two or more cells.
        cellItems.takeIf { it.size > 1 }?.sortWith(DescendingComparator())
        return downloads to cellItems
    }

    /**
     * The opt getters fill missing keys with defaults: an empty string for text and 0 for numbers.
     */
    private fun JSONObject.toCell(): DataCell {
        val name = optString("title")
        val pack = optString("pack")
        val thumb = optString("thumb")
        val count = optInt("dl_count")
        val date = optLong("time")
        return DataCell(name, pack, thumb, count, date)
    }

}
