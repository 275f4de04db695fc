/*
 * Starts the Fresco image pipeline once per process, before any SimpleDraweeView in the adapters
 * loads an image.
 */
package com.daldeto.sunny.beach.theme

import android.app.Application

import com.facebook.drawee.backends.pipeline.Fresco

class ThemeApp: Application() {

    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(applicationContext)
    }

}
