package com.pelranor.guidewave.service.localnet

/**
 * WPA hotspot credentials, shareable as a Wi-Fi QR payload.
 */
data class HotspotCredentials(
    val ssid: String,
    val password: String,
) {
    /** Wi-Fi QR payload: WIFI:T:WPA;S:ssid;P:password;; */
    fun toWifiQrPayload(): String {
        // The backslash is escaped first; otherwise the backslashes added for other characters
        // would be doubled. For example, "a;b" becomes "a\;b".
        fun escape(value: String) = value
            .replace("\\", "\\\\")
            .replace(";", "\\;")
            .replace(",", "\\,")
            .replace(":", "\\:")
            .replace("\"", "\\\"")
        return "WIFI:T:WPA;S:${escape(ssid)};P:${escape(password)};;"
    }
}
