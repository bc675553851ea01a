/*
 * Presents the custom report wizard as a Voyager screen on the shared gradient background, closing
 * it by popping the navigator.
 */
package snr.keikopos.feature.laporan.custom.ui

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import androidx.compose.runtime.Composable
import snr.keikopos.global.CommonGradientBackground

class CustomReportFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            CustomReportScreen(onTutup = { navigator.pop() })
        }
    }
}
