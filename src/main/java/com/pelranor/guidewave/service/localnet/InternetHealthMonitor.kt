/*
 * Contract for reporting internet validation and loss through callbacks passed to start.
 */
package com.pelranor.guidewave.service.localnet

interface InternetHealthMonitor {
    fun start(onValidated: () -> Unit, onLost: () -> Unit)
    fun stop()
}
