package com.pelranor.guidewave.ui.tour

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoking it hides the rationale and records the permission as denied.
 */
class RationaleDismissedReference(
    private val viewModel: BroadcastViewModel,
) : FunctionReferenceImpl(0, viewModel, BroadcastViewModel::class.java, "onRationaleDismissed", "onRationaleDismissed()V", 0), () -> Any? {
    override fun invoke() {
        viewModel.onRationaleDismissed()
    }
}
