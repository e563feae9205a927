/*
 * Reacts to DownloadManager completion broadcasts for the app's own update download and refreshes
 * the stored download state off the main thread.
 */
package com.normeno.finance.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE ||
            !UpdateRepository(context).ownsDownload(id)
        ) return
        // goAsync keeps the broadcast alive until finish runs in the finally block, even if
        // refreshDownload throws.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                UpdateRepository(context).refreshDownload()
            } finally {
                result.finish()
            }
        }
    }
}
