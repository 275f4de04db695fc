// Stand-in for the StartApp ad SDK, which is not built here: only the calls the app makes.
// Nothing is shown; each call is logged under the tag "StartApp".
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.startapp.sdk.ads.splash.SplashConfig

object StartAppSDK {

    /**
     * returnAds is ignored; the real SDK uses it to switch return ads.
     */
    fun init(context: Context, appId: String, returnAds: Boolean) {
        Log.i("StartApp", "init $appId")
    }

}

object StartAppAd {

    fun showSplash(activity: Activity, bundle: Bundle?, config: SplashConfig) {
        Log.i("StartApp", "splash")
    }

    fun onBackPressed(context: Context) {
        Log.i("StartApp", "back-press ad")
    }

}
