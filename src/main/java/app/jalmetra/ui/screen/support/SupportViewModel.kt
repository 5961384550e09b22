package app.jalmetra.ui.screen.support

import android.content.Context

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

/**
 * The view model of the support chat at [app.jalmetra.ui.screen.PluviaScreen.Support].
 */
@HiltViewModel
class SupportViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    @ApplicationContext private val context: Context,
) : ViewModel()
