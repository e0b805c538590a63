package trackers

import android.os.Handler
import android.os.Looper
import app.bridge.TaskRunner
import constraints.Listener

// Tracks a state; each change is posted to the listeners on the main looper.
class ChannelOwner<T>(initialState: T) {
    val listeners = ArrayList<Listener>()

    @Volatile
    var currentState: T = initialState
        set(state) {
            if (field == state) return
            field = state
            Handler(Looper.getMainLooper()).post(TaskRunner(ArrayList(listeners), 10, this))
        }
}
