// Stand-in for Google datatransport's upload JobService: hands each started job to TaskRunner
// kind 0 on the main looper, which tells JobScheduler that the job finished.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import app.bridge.TaskRunner

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Handler(Looper.getMainLooper()).post(TaskRunner(this, 0, params))
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
