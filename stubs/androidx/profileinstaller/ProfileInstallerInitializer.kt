// Stand-in for androidx's ProfileInstallerInitializer: at start-up it hands the context to
// TaskRunner, which schedules the deferred profile write.
package androidx.profileinstaller

import android.content.Context
import app.bridge.TaskRunner

class ProfileInstallerInitializer {
    fun create(context: Context) = TaskRunner(this, 26, context).run()
}
