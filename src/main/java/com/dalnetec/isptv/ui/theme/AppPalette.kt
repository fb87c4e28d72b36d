/*
 * Keeps the appearance in Compose snapshot state, so composables that read AppPalette.appearance
 * recompose when update swaps it. Only update can write it.
 */
package com.dalnetec.isptv.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalnetec.isptv.data.panel.AppAppearance

/** The app's live palette: the panel appearance in force, held in Compose state. */
object AppPalette {
    var appearance: AppAppearance by mutableStateOf(AppAppearance())
        private set

    fun update(appearance: AppAppearance) {
        this.appearance = appearance
    }
}
