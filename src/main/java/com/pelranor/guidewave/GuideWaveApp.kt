package com.pelranor.guidewave

import android.app.Application
import com.pelranor.guidewave.ui.tour.map.OsmConfig
import dagger.hilt.android.HiltAndroidApp

/**
 * Корень Hilt-графа; настраивает osmdroid до создания любого MapView. Without Hilt's Gradle plugin the
 * base class is named in the annotation and the generated Hilt_ class is extended.
 */
@HiltAndroidApp(Application::class)
class GuideWaveApp : Hilt_GuideWaveApp() {
    override fun onCreate() {
        super.onCreate()
        OsmConfig.init(this)
    }
}
