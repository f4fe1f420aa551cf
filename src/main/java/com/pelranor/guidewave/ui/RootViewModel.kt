package com.pelranor.guidewave.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelranor.guidewave.data.repo.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Выбирает стартовый экран: "home" при сохранённом токене, иначе "login"; null, пока не известно. */
@HiltViewModel
class RootViewModel @Inject constructor(
    private val authRepository: AuthRepository,
) : ViewModel() {
    private val _startDestination = MutableStateFlow<String?>(null)
    val startDestination: StateFlow<String?> = _startDestination.asStateFlow()

    init {
        viewModelScope.launch {
            _startDestination.value = if (authRepository.restoreSession() != null) "home" else "login"
        }
    }
}
