/*
 * Hosts the whole app in one Compose activity. It wires a FinanceViewModel, whose state chooses
 * between login, update-access setup, the book screen or a blank surface, to an activity-scoped
 * AppUpdateViewModel that both lifecycle callbacks and Compose effects drive. Update handling
 * reaches the UI through the show_update intent extra, through resume refreshes, and through
 * activity-result launchers for notification permission and install-source settings. A local
 * resumed flag, kept by a lifecycle observer, keys the effects that sync notifications and act on
 * update phases. Debug builds can bypass all of this with the test_empty or test_demo extras.
 */
package com.normeno.finance

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.normeno.finance.domain.FinanceBook
import com.normeno.finance.domain.SourceData
import com.normeno.finance.ui.AppDialog
import com.normeno.finance.ui.DatabaseAccessGate
import com.normeno.finance.ui.NormenoApp
import com.normeno.finance.ui.LoginScreen
import com.normeno.finance.ui.UpdateAccessSetup
import com.normeno.finance.ui.theme.NormenoTheme
import com.normeno.finance.update.AppUpdateViewModel
import java.time.LocalDate
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Obtained through ViewModelProvider on this activity, so onNewIntent, onResume and the
     * composition all reach the same instance. The lookup waits until first use.
     */
    private val updater by lazy { ViewModelProvider(this)[AppUpdateViewModel::class.java] }

    /**
     * Handles intents delivered to a running instance. setIntent makes later reads of intent, such
     * as in onResume, see the new extras. Removing show_update after opening the panel means later
     * reads of this intent see false.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("show_update", false)) {
            intent.removeExtra("show_update")
            updater.openPanel()
        }
    }

    /**
     * A release build always refreshes here, and a debug build launched with test_demo or
     * test_empty skips it. A check follows only when automaticChecks is on in the current state
     * value. The composition's lifecycle observer also calls refresh on ON_RESUME.
     */
    override fun onResume() {
        super.onResume()
        if (
            !BuildConfig.DEBUG ||
            (!intent.getBooleanExtra("test_empty", false) &&
                !intent.getBooleanExtra("test_demo", false))
        ) {
            updater.refresh()
            if (updater.state.value.automaticChecks) { updater.check() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars use the light style with a white scrim in both light and dark mode.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
            navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
        )
        // Both test flags need a debug build, so release builds ignore these extras.
        val testEmpty = BuildConfig.DEBUG && intent.getBooleanExtra("test_empty", false)
        val testDemo = BuildConfig.DEBUG && intent.getBooleanExtra("test_demo", false)
        // On a cold start the panel opens once and the extra is removed. Test launches never open
        // it.
        if (!testEmpty && !testDemo && intent.getBooleanExtra("show_update", false)) {
            intent.removeExtra("show_update")
            updater.openPanel()
        }
        setContent {
            NormenoTheme {
                // Debug launches can show an empty or demo book without login or sync.
                if (testEmpty || testDemo) {
                    // The test book lives only in this remembered value. The save callback passed
                    // below just replaces it.
                    var testBook by remember {
                        mutableStateOf(if (testDemo) SourceData.book() else FinanceBook())
                    }
                    NormenoApp(testBook, false, { testBook = it })
                    // Returning early keeps the test path from creating FinanceViewModel, the
                    // observers or any launcher below.
                    return@NormenoTheme
                }
                val model = viewModel<FinanceViewModel>()
                val state by model.state.collectAsStateWithLifecycle()
                val update by updater.state.collectAsStateWithLifecycle()
                val scope = rememberCoroutineScope()
                val lifecycleOwner = LocalLifecycleOwner.current
                // Keyed on model, so the network watch runs once per view model instance, not on
                // each recomposition.
                LaunchedEffect(model) { watchNetwork(this@MainActivity, model) }
                var resumed by remember {
                    // Seeded from the current lifecycle state so the first composition starts with
                    // the right value. The observer then follows ON_RESUME and ON_PAUSE.
                    mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                }
                // The observer is removed on dispose or when lifecycleOwner changes, so an old
                // observer never keeps writing resumed.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            resumed = true
                            updater.refresh()
                        }
                        if (event == Lifecycle.Event.ON_PAUSE) { resumed = false }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }
                // After the permission dialog returns, update state is refreshed whatever the
                // answer. check(true) runs only when the permission was granted.
                val notificationPermission = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) {
                    updater.refresh()
                    if (it) { updater.check(true) }
                }
                // Restarts on every change of resumed, so syncOnResume sees both the
                // resume and the pause transitions.
                LaunchedEffect(resumed) {
                    syncOnResume(model, resumed)
                }
                // Result of the unknown-sources settings screen. The result code is ignored and
                // canRequestPackageInstalls is asked directly, so backing out after granting still
                // leads to requestInstall.
                val installPermission = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult(),
                ) {
                    if (packageManager.canRequestPackageInstalls()) { updater.requestInstall() }
                    else {
                        updater.installError(
                            "Izinkan pemasangan dari Normeno Finance, lalu pilih Pasang pembaruan lagi."
                        )
                    }
                }
                // Used only from the access setup screen, and on return it only refreshes update
                // state.
                val setupInstallPermission = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult(),
                ) { updater.refresh() }
                // Restarts whenever any key changes, for example when saving ends or the activity
                // resumes. handleUpdateState then gets the newest resumed, state and update values
                // together with the install launcher.
                LaunchedEffect(
                    update.phase, update.installRequested, resumed, state.saving,
                    update.accessSetupSeen,
                ) {
                    handleUpdateState(this@MainActivity, resumed, state, update, installPermission)
                }
                // A separate effect keyed only on phase and resumed, so changes to saving or
                // installRequested don't restart it.
                LaunchedEffect(update.phase, resumed) {
                    handleUpdatePhase(this@MainActivity, resumed, update)
                }
                // One-shot snackbar text. The effect below shows it and then clears it.
                var message by remember { mutableStateOf<String?>(null) }
                val snackbar = remember { SnackbarHostState() }
                // Creates a JSON document at a place the user picks. A null uri means the picker
                // was cancelled, and then nothing is written. The book is read when the result
                // arrives, and exportBook runs in the composition scope and reports through
                // message.
                val export = rememberLauncherForActivityResult(
                    ActivityResultContracts.CreateDocument("application/json")
                ) { uri ->
                    if (uri != null) {
                        state.book?.also { book ->
                            scope.launch { exportBook(this@MainActivity, uri, book) { message = it } }
                        }
                    }
                }
                // Remembered per launcher so the lambda keeps one identity across recompositions.
                // On Android 13 and later without the permission, the system dialog launches if it
                // was never asked or if a rationale should be shown. Otherwise it opens the app's
                // notification settings, which covers older Android, an already granted
                // permission, and an asked flag with rationale false.
                val requestUpdateNotifications: () -> Unit = remember(notificationPermission) {
                    {
                        if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                this, Manifest.permission.POST_NOTIFICATIONS
                            ) != PackageManager.PERMISSION_GRANTED &&
                            (!updater.notificationPermissionAsked() ||
                                shouldShowRequestPermissionRationale(
                                    Manifest.permission.POST_NOTIFICATIONS
                                ))
                        ) {
                            // Marked before launching, so a later tap depends on the rationale
                            // check.
                            updater.markNotificationPermissionAsked()
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // startActivity throws when nothing handles the settings action. The
                            // failure becomes a snackbar message instead of a crash.
                            runCatching {
                                startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                                )
                            }.onFailure {
                                message =
                                    "Buka pengaturan Android untuk mengaktifkan notifikasi aplikasi."
                            }
                        }
                    }
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Order matters: login first, then the one-time access setup, then the book. A
                    // signed-in user whose book isn't loaded gets a blank surface.
                    when {
                        state.user == null -> LoginScreen(
                            state.sync.connection.baseUrl,
                            state.loggingIn,
                            state.loginError,
                            model::login,
                        )
                        !update.accessSetupSeen -> UpdateAccessSetup(
                            update.installationsAllowed,
                            update.notificationsEnabled,
                            onInstallPermission = {
                                runCatching {
                                    setupInstallPermission.launch(
                                        Intent(
                                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:$packageName"),
                                        )
                                    )
                                }.onFailure {
                                    message =
                                        "Buka pengaturan Android untuk mengizinkan pemasangan dari Normeno Finance."
                                }
                            },
                            onNotifications = requestUpdateNotifications,
                            onContinue = updater::completeAccessSetup,
                        )
                        // Keying on username discards NormenoApp's remembered state when a
                        // different user signs in. The !! holds because the first branch already
                        // took a null user.
                        state.book != null -> key(state.user!!.username) {
                            NormenoApp(
                                state.book!!, state.saving, model::save,
                                {
                                    // LocalDate.toString gives the yyyy-MM-dd form, so each day's
                                    // export gets its own suggested name.
                                    export.launch("Normeno-Finance-${LocalDate.now()}.json")
                                },
                                "SUMMARY",
                                sync = state.sync,
                                onRefreshBook = model::syncNow,
                                onSaveConnection = model::configureSync,
                                updateState = update,
                                onCheckUpdate = { updater.check(true) },
                                onInstallUpdate = updater::install,
                                onDismissUpdate = updater::dismiss,
                                onRequestNotifications = requestUpdateNotifications,
                                onAutomaticChecksChange = updater::setAutomaticChecks,
                                currentUser = state.user!!,
                                onLogout = model::logout,
                            )
                        }
                        else -> Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {}
                    }
                    // Placed last in the Box so it draws above the screen, lifted 88dp off the
                    // bottom.
                    SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp))
                }
                // Keyed on message, so setting it starts the effect. showSnackbar suspends until
                // the snackbar goes away, and then message is cleared so the same text can show
                // again later. A new message cancels the one still waiting.
                LaunchedEffect(message) {
                    message?.let {
                        snackbar.showSnackbar(it)
                        message = null
                    }
                }
                // An error gets a dialog only while a book is loaded. With no book, no dialog
                // appears here.
                state.error?.takeIf { state.book != null }?.let {
                    AppDialog(
                        onDismiss = model::clearError,
                        confirmButton = {
                            TextButton(onClick = model::clearError) { Text("OK") }
                        },
                        title = { Text("Terjadi kesalahan") },
                        text = { Text(it) },
                    )
                }
                // Composed after every screen for any signed-in user, including during the access
                // setup.
                if (state.user != null) {
                    DatabaseAccessGate(
                        state.sync, model::syncNow, model::configureSync, false,
                        retry = model::syncNow,
                    )
                }
            }
        }
    }
}
