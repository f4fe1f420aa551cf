/*
 * Keeps the one tour currently in progress as a StateFlow, so every collector is notified when set
 * or clear is called.
 */
package com.pelranor.guidewave.domain

import com.pelranor.guidewave.data.api.TourCreatedDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Синглтон с текущим активным туром.
 */
@Singleton
class ActiveTourHolder @Inject constructor() {
    /**
     * Starts as null, meaning no tour is active until set is called.
     */
    private val _tour = MutableStateFlow<TourCreatedDto?>(null)
    /** null если активного тура нет. */
    val tour: StateFlow<TourCreatedDto?> = _tour.asStateFlow()

    /**
     * Replaces any previous tour. StateFlow does not emit when the new value equals the current
     * one.
     */
    fun set(created: TourCreatedDto) { _tour.value = created }
    fun clear() { _tour.value = null }
}
