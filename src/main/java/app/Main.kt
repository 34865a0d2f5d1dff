package app

import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.bridge.DeviceBridge
import app.mutation.MutationNavigator
import app.mutation.MutationReportScreen
import app.mutation.MutationRunner
import app.mutation.MutationViewModel
import java.io.File
import kotlinx.coroutines.MainScope

/** Starts the Run Mutation window: args are a flow file and a device list, the samples in stubs/ by default. */
fun main(args: Array<String>) {
    val bridge = DeviceBridge(File(args.getOrElse(1) { "stubs/devices.txt" }))
    val navigator = MutationNavigator(File(System.getProperty("user.home"), ".mutation/logs"))
    val runner = MutationRunner(File(args.getOrElse(0) { "stubs/login.flow" }), bridge, navigator::fileFor)
    val viewModel = MutationViewModel(runner, navigator, MainScope())
    val devices = bridge.devices()
    viewModel.open()
    application {
        Window(onCloseRequest = ::exitApplication, title = "Run Mutation") {
            MenuBar {
                Menu("Run") { Item("Run Mutation…", onClick = viewModel::open) }
            }
            MutationReportScreen(viewModel, devices, devices.firstOrNull { it.isOnline }, runner::estimateMs)
        }
    }
}
