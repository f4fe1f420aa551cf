package com.pelranor.guidewave.data.location

import kotlinx.coroutines.flow.Flow

/**
 * Source of live location fixes. [fixes] begins emitting on the first
 * collection and stops when the collector cancels.
 */
interface LocationSource {
    /**
     * Each collection starts its own update request.
     */
    fun fixes(intervalMs: Long): Flow<GuideLocation>
}
