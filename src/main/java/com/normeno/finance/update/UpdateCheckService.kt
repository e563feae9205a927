/*
 * Runs the scheduled update job on a background coroutine, refreshing pending download state first
 * and then checking for a new release only when automatic checks are enabled.
 */
package com.normeno.finance.update

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UpdateCheckService : JobService() {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope for later jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        job = scope.launch {
            try {
                val repository = UpdateRepository(applicationContext)
                repository.refreshDownload()
                if (repository.automaticChecks()) repository.check()
            } finally {
                // A cancelled job was stopped by the system, which then needs no completion signal
                if (isActive) jobFinished(params, false)
            }
        }
        // True tells the system that the work continues after this method returns.
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        // True asks the system to reschedule the stopped job.
        return true
    }
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
