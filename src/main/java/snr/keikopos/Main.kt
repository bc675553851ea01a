/*
 * Starts the desktop reporting app: it opens the database, then shows one window whose Voyager
 * Navigator starts at a menu of report screens. Each menu button builds a new report screen and
 * pushes it on the navigator stack.
 */
package snr.keikopos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.custom.ui.CustomReportFullScreenBinding
import snr.keikopos.feature.laporan.ppn.PpnKeluaranScreenBinding
import snr.keikopos.feature.laporan.ppn.PpnMasukanScreenBinding
import snr.keikopos.global.CommonGradientBackground

/** The menu that opens each report screen; the screens pop back to it. */
object MenuLaporanScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws unless Content runs under a Navigator; main supplies one, with
        // this menu as its root.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("KeikoPOS — Laporan", style = MaterialTheme.typography.h5)
                // Each pair holds a button label and a factory. The factory runs on every click,
                // so each push gets a fresh screen instance rather than a shared one.
                listOf(
                    "Laporan Kustom" to { CustomReportFullScreenBinding() },
                    "PPN Keluaran" to { PpnKeluaranScreenBinding() },
                    "PPN Masukan" to { PpnMasukanScreenBinding() },
                ).forEach { (judul, layar) ->
                    Button(onClick = { navigator.push(layar()) }, Modifier.width(240.dp)) { Text(judul) }
                }
            }
        }
    }
}

fun main() {
    // Opening the database creates its file and tables where they are missing.
    DatabaseHelper.database
    application {
        // Closing the window ends the whole application, not just this window.
        Window(onCloseRequest = ::exitApplication, title = "KeikoPOS Laporan") {
            // The theme wraps the navigator, so every pushed screen inherits it.
            MaterialTheme { Navigator(MenuLaporanScreen) }
        }
    }
}
