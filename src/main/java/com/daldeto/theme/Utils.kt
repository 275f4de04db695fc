/*
 * Device checks: whether a package is installed, asked of the package manager, and whether an
 * active network is connected.
 */
package com.daldeto.theme

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

fun isInstalled(context: Context, packageName: String): Boolean {
    return try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (ignored: PackageManager.NameNotFoundException) {
        false
    }
}

fun isOnline(context: Context): Boolean {
    // A missing service or no active network both end in null, and null == true is false.
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    return manager?.activeNetworkInfo?.isConnected == true
}
