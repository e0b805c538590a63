/*
 * Runs one small operation chosen by an integer kind, casting the captured target and argument to
 * the types that operation needs and calling into them on whatever thread runs this runnable.
 * Kinds 0 through 25 each have their own branch, and every other value, negatives included, falls
 * to a default that schedules delayed work on the main looper. The instance holds no mutable state
 * of its own; where locking is needed, a branch locks the target object or the lock it carries.
 * Several branches finish by completing a future, a task completion or a method-channel reply, so
 * the code that created the runner holds the other end of that result.
 */
package app.bridge

import activity.ActivityCompatHelper
import activity.BackInvokeCallback
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.print.PrintJobInfo
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.work.impl.workers.ConstraintTrackingWorker
import audio.PlayerHolder
import codecs.EncoderRegistry
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.messaging.FirebaseMessaging
import completion.TaskCompletion
import components.LazyProvider
import components.ListCollector
import compress.MethodCallHandler
import constraints.Listener
import debug.DebugFlags
import executors.ThreadConfig
import exif.ExifReader
import fonts.TypefaceCallback
import foreground.WorkerTask
import futurestate.FutureState
import holders.FutureWrapper
import inject.ValueHolder
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import listenable.Result
import logs.Logger
import messaging.ReceiverHelper
import messaging.TokenSource
import outcome.Failure
import player.AudioPlayerHolder
import printer.PendingResult
import printer.PrinterPlugin
import printing.PrintJobHolder
import profiles.DelayedRunnable
import profiles.HandlerCompat
import scheduling.TaskScheduler
import tasks.TaskChecker
import tasks.TaskNode
import tasks.TaskState
import trackers.ChannelOwner
import work.WorkDispatcher
import work.WorkRequestHolder
import workfutures.CancelledMarker
import workfutures.SettableFuture
import workid.ResultHolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Serializable
import java.util.HashSet
import java.util.Random
import java.util.concurrent.Callable

/**
 * Runnable that performs one of several small operations, selected by
 * [kind], on the captured [target] and [argument].
 */
class TaskRunner(
    /** Object the operation acts on. */
    val target: Any?,
    /** Selects the operation. */
    val kind: Int,
    /** Second value used by the operation. */
    val argument: Any?,
) : Runnable {

    override fun run() {
        // A target or argument of the wrong type for the chosen kind fails with ClassCastException
        // at the cast, before that branch does any work.
        when (kind) {
            // The false argument to jobFinished tells the job scheduler not to reschedule the job.
            0 -> (target as JobInfoSchedulerService).jobFinished(
                argument as JobParameters,
                false,
            )
            1 -> (target as TypefaceCallback).onTypefaceReady(argument as Typeface)
            2 -> (target as WorkDispatcher).onExecuted(argument as ResultHolder, false)
            3 -> {
                val holder = target as WorkRequestHolder
                val future = argument as SettableFuture<Any?>
                if (holder.future.value is CancelledMarker) {
                    future.cancel(true)
                }
            }
            4 -> {
                val polling = target as PrintJobHolder
                val job = polling.printJob
                // A missing print job is treated exactly like a failed one, so polling still ends
                // with an error result instead of waiting forever.
                val state = if (job == null) PrintJobInfo.STATE_FAILED else job.info.state
                // The caller reads index 0 to decide whether to poll again. Only completed,
                // canceled and failed states clear it; queued, started and blocked states leave it
                // untouched.
                val keepPolling = argument as BooleanArray
                when {
                    state == PrintJobInfo.STATE_COMPLETED -> {
                        polling.callback.onPrintResult(polling, true, null)
                        keepPolling[0] = false
                    }
                    state == PrintJobInfo.STATE_CANCELED -> {
                        polling.callback.onPrintResult(polling, false, null)
                        keepPolling[0] = false
                    }
                    state == PrintJobInfo.STATE_FAILED -> {
                        polling.callback.onPrintResult(polling, false, "Unable to print")
                        keepPolling[0] = false
                    }
                }
            }
            5 -> {
                val polling = target as PrintJobHolder
                val job = polling.printJob
                // Success is judged from the job's current state, not from the exception, so a job
                // that completed before the exception was raised still reports success together
                // with the exception's message.
                val success = job != null && job.isCompleted
                val message = (argument as Exception).message
                polling.callback.onPrintResult(polling, success, message)
            }
            6 -> {
                val provider = target as LazyProvider<Any?>
                val nextProvider = argument as ValueHolder<Any?>
                // This check runs before the lock is taken. The delegate is replaced at most once,
                // and a second call throws instead of overwriting it.
                if (provider.delegate !== LazyProvider.EMPTY_DELEGATE) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // The handler is taken and cleared under the provider's lock, then invoked after
                // the lock is released.
                val currentFactory = synchronized(provider) {
                    val captured = provider.pendingHandler
                    provider.pendingHandler = null
                    provider.delegate = nextProvider
                    captured
                }
                // Hands the new delegate to the handler that waited for it. Fails when the
                // pending handler is missing.
                currentFactory!!(nextProvider)
            }
            7 -> {
                val provider = target as ListCollector<Any?>
                val holder = argument as ValueHolder<Any?>
                synchronized(provider) {
                    val objList = provider.values
                    // A null values list means collection has not started yet, so the holder is
                    // queued. Once the list exists, the holder is resolved right away with get().
                    if (objList == null) {
                        provider.pendingProviders.add(holder)
                    } else {
                        objList.add(holder.get())
                    }
                }
            }
            8 -> {
                val config = target as ThreadConfig
                // The priority and StrictMode policy are applied to the current thread and stay in
                // force after the wrapped runnable returns. The policy is skipped when it is null.
                android.os.Process.setThreadPriority(config.priority)
                config.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                (argument as Runnable).run()
            }
            9 -> {
                val callable = target as Callable<Any?>
                val future = argument as FutureWrapper<Any?>
                try {
                    val result = callable.call()
                    val state = future.value
                    // A null result is replaced by a sentinel, so null can keep meaning "no value
                    // yet" in the swap below.
                    val notNull = result ?: FutureState.NULL_VALUE
                    // The swap from null succeeds only if nothing has been stored yet. complete
                    // runs only for the caller that wins it, so a value that was already set is
                    // never overwritten.
                    if (FutureState.ATOMIC_HELPER.compareAndSetValue(state, null, notNull)) {
                        FutureState.complete(state)
                    }
                } catch (e: Exception) {
                    future.setException(e)
                }
            }
            10 -> {
                val listeners = target as List<Listener>
                val tracker = argument as ChannelOwner<Any?>
                for (listener in listeners) {
                    // The tracker's state is read again for each listener, so each one gets the
                    // state current at its turn. The value is stored on the listener before it is
                    // notified.
                    val state = tracker.currentState
                    listener.currentValue = state
                    listener.notifyChange(listener.callback, state)
                }
            }
            11 -> {
                val worker = target as WorkerTask<Any>
                val foregroundInfoFuture = argument as SettableFuture<Any?>
                // If the worker's own future already holds the cancelled marker, the
                // foreground-info future is cancelled. Otherwise it follows the future returned by
                // getForegroundInfoAsync.
                if (worker.future.value !is CancelledMarker) {
                    foregroundInfoFuture.setFuture(worker.listenableWorker.getForegroundInfoAsync())
                } else {
                    foregroundInfoFuture.cancel(true)
                }
            }
            12 -> {
                // A null globalEvents throws here, before anything is sent.
                val globalEvents = (target as PlayerHolder).globalEvents
                    ?: throw UninitializedPropertyAccessException("globalEvents")
                // The event name and the map with the single key "value" are what the receiving
                // side reads. Branch 13 sends the same payload with no null check.
                globalEvents.send(
                    "audio.onLog",
                    mapOf("value" to (argument as String)),
                )
            }
            13 -> {
                (target as AudioPlayerHolder).eventHandler.send(
                    "audio.onLog",
                    mapOf("value" to (argument as String)),
                )
            }
            14 -> {
                ActivityCompatHelper.addObserverForBackInvoker(
                    target as FragmentActivity,
                    argument as BackInvokeCallback,
                )
            }
            15 -> {
                val worker = target as ConstraintTrackingWorker
                val innerWorkerTask = argument as Result
                // Reading the flag and completing the future both happen under the worker's lock, so
                // the check and the completion stay a single step.
                synchronized(worker.lock) {
                    if (worker.areConstraintsUnmet) {
                        // When constraints are unmet, the worker completes with a Failure result.
                        // Otherwise its future follows the inner worker's result.
                        worker.future.set(Failure())
                    } else {
                        worker.future.setFuture(innerWorkerTask)
                    }
                }
            }
            16 -> {
                val task = target as TaskNode
                val taskState = argument as TaskState
                // The order matters: beforeApply sees the task's old state, and onStateApplied
                // runs only after the new state is assigned.
                taskState.beforeApply.run()
                task.state = taskState
                task.onStateApplied.run()
            }
            17 -> {
                val scheduler = target as TaskScheduler
                val task = argument as TaskNode
                synchronized(scheduler) {
                    // The snapshot is taken before the task is added, so it holds only the other
                    // active tasks, and the task itself is dispatched exactly once.
                    val dependentTasks = HashSet(scheduler.activeTasks)
                    scheduler.pendingTasks.remove(task)
                    scheduler.activeTasks.add(task)
                    val futureState = task.state
                    val taskChecker = futureState?.handle
                    if (futureState == null || taskChecker == null ||
                        !(taskChecker.value as TaskChecker<*>).isActive()) {
                        // A key is removed only when the task has a state that yields one, and
                        // that state either has no handle or its checker is inactive. With a null
                        // state, the key lookup is null and nothing is removed.
                        if (task.state?.key() != null) {
                            scheduler.tasksByKey.remove(task.state?.key())
                        }
                    }
                    // Dispatching happens while the scheduler is still locked: first the task,
                    // then each task that was already active.
                    scheduler.dispatch(task)
                    for (dependentTask in dependentTasks) {
                        scheduler.dispatch(dependentTask)
                    }
                }
            }
            18 -> {
                JavaScriptChannel.postMessage(target as JavaScriptChannel, argument as String)
            }
            19 -> {
                val context = argument as Context
                val methodCallHandler = target as MethodCallHandler
                // The call's arguments are positional: image bytes, width, height, quality,
                // rotation, the fix-orientation flag, format code, the keep-EXIF flag and sample
                // size. A shorter list throws IndexOutOfBoundsException, which is not caught here.
                val arguments = methodCallHandler.call.arguments as List<Any>
                val bitmapArray = arguments[0] as ByteArray
                var newWidth = (arguments[1] as Int)
                var newHeight = (arguments[2] as Int)
                val quality = (arguments[3] as Int)
                val rotation = (arguments[4] as Int)
                val fixOrientation = (arguments[5] as Boolean)
                val formatCode = (arguments[6] as Int)
                val keepExif = (arguments[7] as Boolean)
                val sampleSize = (arguments[8] as Int)

                var orientation = 0
                if (fixOrientation) {
                    try {
                        // EXIF is read only when orientation fixing is requested. A read error
                        // leaves orientation at 0, so the image is encoded as if it were upright.
                        orientation = ExifReader(ByteArrayInputStream(bitmapArray)).rotationDegrees()
                    } catch (e: Exception) {
                        // Ignored: proceed with orientation == 0.
                    }
                }

                // A quarter-turned source swaps the target box. For example, a request for 800x600
                // with EXIF 90 passes 600x800 to the encoder.
                if (orientation == 90 || orientation == 270) {
                    val temp = newWidth
                    newWidth = newHeight
                    newHeight = temp
                }
                val encoder = EncoderRegistry.formats.get(formatCode)
                // An unknown format code logs a message and replies with null instead of throwing.
                if (encoder == null) {
                    Logger.log("No support format.")
                    methodCallHandler.reply(null)
                } else {
                    // The two angles are added but not normalized. For example, rotation 90 plus
                    // EXIF 270 passes 360 to the encoder.
                    val orientationDegrees = rotation + orientation
                    val stream = ByteArrayOutputStream()
                    try {
                        encoder.compress(
                            context,
                            bitmapArray,
                            stream,
                            newWidth,
                            newHeight,
                            quality,
                            orientationDegrees,
                            keepExif,
                            sampleSize,
                        )
                        methodCallHandler.reply(stream.toByteArray())
                    } catch (e: Exception) {
                        // The stack trace is printed only when the debug flag is on. Either way
                        // the caller receives a null reply.
                        if (DebugFlags.showLog) e.printStackTrace()
                        methodCallHandler.reply(null)
                    } finally {
                        // The stream is closed after the reply has been sent, whether encoding
                        // succeeded or failed.
                        stream.close()
                    }
                }
            }
            // A null result object makes this branch do nothing. Otherwise the argument is sent
            // back unchanged as the success value.
            20 -> (target as MethodChannel.Result?)?.success(argument as Serializable?)
            21 -> {
                val result = argument as PendingResult
                // The cast only checks the type, because the connection is read from PrinterPlugin
                // itself, not from this instance.
                target as PrinterPlugin
                try {
                    // With no connection, the !! throws, and the outer catch reports it as a
                    // disconnection_error.
                    val connectionHolder = PrinterPlugin.connection!!
                    val outputStream = connectionHolder.outputStream
                    // Close failures are only printed. The input stream and socket are closed even
                    // so, the connection is still cleared and success is still reported.
                    try {
                        outputStream.flush()
                        outputStream.close()
                        connectionHolder.inputStream.close()
                        connectionHolder.socket.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        runCatching { connectionHolder.inputStream.close() }
                        runCatching { connectionHolder.socket.close() }
                    }
                    // The connection is cleared only after the close attempts, so a later call
                    // finds no connection.
                    PrinterPlugin.connection = null
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(
                        "BThermalPrinterPlugin",
                        e.message,
                        e,
                    )
                    result.error(
                        "disconnection_error",
                        e.message,
                        PrinterPlugin.stackTraceOf(e),
                    )
                }
            }
            22 -> {
                (target as PendingResult).methodResult.success(argument)
            }
            23 -> {
                val intent = argument as Intent
                // The cast only checks the type. The intent is handled by the static handleIntent.
                target as ReceiverHelper
                ReceiverHelper.handleIntent(intent)
            }
            24 -> {
                val taskCompletion = argument as TaskCompletion<Any?>
                val messaging = target as FirebaseMessaging
                try {
                    // The token is fetched by a blocking call on the thread running this runnable.
                    // A value completes the task, and any exception fails the task instead of
                    // escaping run.
                    taskCompletion.setResult(messaging.blockingGetToken())
                } catch (e: Exception) {
                    taskCompletion.task.setException(e)
                }
            }
            25 -> {
                val taskCompletion = argument as TaskCompletion<Any?>
                val tokenSource = target as TokenSource
                try {
                    // Follows the same pattern as branch 24: the fetched value or the thrown
                    // exception is delivered to the completion's task.
                    taskCompletion.setResult(tokenSource.fetch())
                } catch (e: Exception) {
                    taskCompletion.task.setException(e)
                }
            }
            else -> {
                target as ProfileInstallerInitializer
                // On API 28 and higher an asynchronous main-thread handler is used; older versions
                // use a plain Handler on the main looper.
                val mainHandler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    HandlerCompat.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // Math.max keeps the bound given to nextInt at 1 or more, since nextInt requires a
                // positive bound.
                val maxStartupDelayMs = 1000
                val initialDelayMs = 5000
                // The delay is initialDelayMs plus a random value from 0 to 999, so the runnable
                // starts between 5000 and 5999 ms after this branch runs.
                mainHandler.postDelayed(
                    DelayedRunnable(
                        argument as Context,
                        0,
                    ),
                    (Random().nextInt(Math.max(maxStartupDelayMs, 1)) + initialDelayMs)
                        .toLong(),
                )
            }
        }
    }
}
