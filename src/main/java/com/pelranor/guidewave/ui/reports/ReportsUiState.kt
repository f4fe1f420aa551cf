/*
 * Immutable reports screen state; by default it is loading, with no report, message or network
 * error.
 */
package com.pelranor.guidewave.ui.reports

import com.pelranor.guidewave.data.api.GuideReportDto

data class ReportsUiState(
    val loading: Boolean = true,
    val report: GuideReportDto? = null,
    val serverMessage: String? = null,
    val isNetworkError: Boolean = false,
)
