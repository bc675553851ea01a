/*
 * Presents the shared PpnReportScreen in its KELUARAN mode as a Voyager screen, drawn inside
 * CommonGradientBackground.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class PpnKeluaranScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws during composition unless a Voyager Navigator encloses this
        // screen.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // The back callback pops this screen off the navigator stack.
            PpnReportScreen(PpnReportType.KELUARAN) { navigator.pop() }
        }
    }
}
