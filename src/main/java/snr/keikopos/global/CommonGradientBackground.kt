/*
 * Wraps a screen's content in a full-size Box whose background is a top-to-bottom gradient between
 * two fixed colours; the report menu uses it as its backdrop.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Fills the screen with a light vertical gradient and lays [content] on it. */
@Composable
fun CommonGradientBackground(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFE8EAF6), Color(0xFFFFFFFF))))
    ) {
        content()
    }
}
