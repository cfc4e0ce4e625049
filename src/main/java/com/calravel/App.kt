/*
 * Sets up the application object and gives static access to it. onCreate records the instance
 * before the superclass runs, so ctx(), getUserAgent() and isAccessibilityWithTouchEnabled() can
 * reach it from anywhere. It also initializes the image loader with its default configuration. The
 * navigation, model and cache database are built lazily on first access and then shared, while the
 * metrics object is created together with the application.
 */
package com.calravel

import android.app.Application
import android.view.accessibility.AccessibilityManager
import com.calravel.db.CacheDb
import com.calravel.model.AppModel
import com.calravel.pma.app.navigation.Navigation
import com.calravel.pra.metrics.Metrics
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class App : Hilt_App() {
    val navigation by lazy { Navigation(this) }
    private val model by lazy { AppModel(this) }
    private val cacheDb by lazy { CacheDb(this) }
    private val metrics = Metrics()

    override fun onCreate() {
        // This is set before super.onCreate, so anything the superclass's onCreate triggers can
        // already call ctx(); until this line runs, ctx() returns null and the !! callers below
        // throw.
        instance = this
        super.onCreate()
        // The check skips a second init when the loader was already set up in this process.
        if (!ImageLoader.getInstance().isInited) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))
        }
    }

    fun model() = model

    fun metrics() = metrics

    fun cacheDb() = cacheDb

    companion object {
        private var instance: App? = null

        @JvmStatic
        fun ctx() = instance

        /** App name and version, appended to the WebView's and the HTTP client's user agent. */
        @JvmStatic
        fun getUserAgent() = instance!!.run {
            // The app label and the installed versionName are joined by a slash: for a label N and
            // a version V the result is N/V.
            getString(R.string.app_name) + "/" + packageManager.getPackageInfo(packageName, 0).versionName
        }

        /**
         * True when touch exploration is on; calling it before onCreate has stored the instance
         * throws.
         */
        @JvmStatic
        fun isAccessibilityWithTouchEnabled() =
            (instance!!.getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager).isTouchExplorationEnabled
    }
}
