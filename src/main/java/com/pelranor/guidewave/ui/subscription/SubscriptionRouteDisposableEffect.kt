/*
 * Disposal result for a Compose DisposableEffect that detaches the given lifecycle observer from
 * its owner.
 */
package com.pelranor.guidewave.ui.subscription

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SubscriptionRouteDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
