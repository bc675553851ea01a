/*
 * Matches the KELUARAN binding but opens PpnReportScreen in MASUKAN mode, inside the same gradient
 * background.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class PpnMasukanScreenBinding : Screen {
    @Composable
    override fun Content() {
        // This screen must be shown through a Voyager Navigator, or composition fails here.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Back returns to whichever screen pushed this one, since pop removes only the top
            // entry.
            PpnReportScreen(PpnReportType.MASUKAN) { navigator.pop() }
        }
    }
}
