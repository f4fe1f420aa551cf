package com.pelranor.guidewave.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelranor.guidewave.domain.ActiveTourHolder
import com.pelranor.guidewave.ui.theme.GuideWaveTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var activeTourHolder: ActiveTourHolder

    private val root: RootViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GuideWaveTheme {
                // Nothing is shown as a destination until the stored session has been checked.
                val start by root.startDestination.collectAsStateWithLifecycle()
                start?.let { GuideWaveNavHost(startDestination = it, activeTourHolder = activeTourHolder) }
            }
        }
    }
}
