// Stand-in for the StartApp ad SDK's splash settings: only the calls the app makes.
package com.startapp.sdk.ads.splash

class SplashConfig {

    enum class Theme { SKY }
    enum class Orientation { PORTRAIT }

    fun setTheme(theme: Theme): SplashConfig = this

    fun setOrientation(orientation: Orientation): SplashConfig = this

}
