/*
 * Pairs a speaker's identity, the kind of value speakerActionInFlight holds, with a display name.
 */
package com.pelranor.guidewave.ui.tour

data class Speaker(val identity: String, val name: String)
