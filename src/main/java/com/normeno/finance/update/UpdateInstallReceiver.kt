/*
 * Receives the PackageInstaller status broadcast of the app's own update session and hands it to
 * the repository off the main thread.
 */
package com.normeno.finance.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive until finish runs in the finally block, even if
        // handleInstallStatus throws.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                UpdateRepository(context).handleInstallStatus(intent)
            } finally {
                result.finish()
            }
        }
    }
}
