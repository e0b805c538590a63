/*
 * Schedules one JobScheduler job per event. The job needs any network and carries the event id,
 * attempt number and force flag as extras. StoreHolder and EventDispatcher only hold their
 * references.
 */
package app.bridge

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import events.EventContext

class StoreHolder(val store: Any?)

class UploadScheduler(val context: Context) {
    // One upload job per event, once online.
    fun send(event: EventContext, attempt: Int, force: Boolean) {
        val extras = PersistableBundle().apply { putLong("eventId", event.id); putInt("attempt", attempt); putBoolean("force", force) }
        context.getSystemService(JobScheduler::class.java)!!.schedule(
            JobInfo.Builder(event.id.toInt(), ComponentName(context, JobInfoSchedulerService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(extras).build()
        )
    }
}

class EventDispatcher(val store: Any?, val sender: UploadScheduler)
