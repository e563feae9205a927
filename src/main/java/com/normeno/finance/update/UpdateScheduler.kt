/*
 * Keeps one persisted daily update-check job in step with the "automatic" preference.
 */
package com.normeno.finance.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object UpdateScheduler {
    const val JOB_ID = 1260

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        val automatic = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE).getBoolean("automatic", true)
        if (!automatic) { scheduler.cancel(JOB_ID); return }
        // Returning early keeps an already pending job from being replaced.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, UpdateCheckService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresBatteryNotLow(true)
                .setPeriodic(24 * 60 * 60 * 1000L, 60 * 60 * 1000L)
                .setPersisted(true)
                .build()
        )
    }
}
