/*
 * Turns onRationaleDismissed into a no-argument callback object.
 */
package com.pelranor.guidewave.ui.tour

class RationaleDismissedReference(
    private val viewModel: BroadcastViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onRationaleDismissed()
    }
}
