/*
 * Hands the activity's lifecycle to Main: it is built before super.onCreate, gets first refusal on
 * back presses, and is destroyed before the activity's own teardown.
 */
package com.daldeto.sunny.beach.theme

import android.app.Activity
import android.os.Bundle

import com.daldeto.theme.Main

class Launcher: Activity() {

    private var main: Main? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        main = Main(this)
        super.onCreate(savedInstanceState)
        main?.create(savedInstanceState)
    }

    override fun onBackPressed() {
        // A false or null result from Main.back() falls through to the default back behaviour.
        if (main?.back() != true) super.onBackPressed()
    }

    override fun onDestroy() {
        main?.destroy()
        super.onDestroy()
    }

}
