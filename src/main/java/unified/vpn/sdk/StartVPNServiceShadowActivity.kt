package unified.vpn.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import bolts.CancellationToken
import bolts.Task
import bolts.TaskCompletionSource
import java.lang.ref.WeakReference

/**
 * Invisible activity that asks the user for the VPN permission (the system dialog of
 * VpnService.prepare) and reports the answer to the pending [start] task.
 */
class StartVPNServiceShadowActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Held weakly so stop() can finish this activity without keeping it alive after it is
        // destroyed.
        current = WeakReference(this)
        // A null prepare intent means the permission is already granted, so no dialog is shown.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent == null) {
            finishWith(true)
        } else if (savedInstanceState == null) {
            // Only on a first creation; a recreated activity must not open a second dialog, since
            // the result of the first still arrives in onActivityResult.
            startActivityForResult(prepareIntent, REQUEST_VPN_PERMISSION)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN_PERMISSION) {
            finishWith(resultCode == RESULT_OK)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving without an answer counts as a refusal.
        if (isFinishing) {
            pending?.trySetError(VpnPermissionDeniedException())
        }
    }

    private fun finishWith(granted: Boolean) {
        // Taken and cleared before finish(), so onDestroy finds nothing left to fail after an
        // answer.
        val source = pending
        pending = null
        if (granted) {
            source?.trySetResult(null)
        } else {
            source?.trySetError(VpnPermissionDeniedException())
        }
        finish()
    }

    companion object {
        private const val REQUEST_VPN_PERMISSION = 1

        @Volatile
        private var pending: TaskCompletionSource<Void>? = null

        @Volatile
        private var current: WeakReference<StartVPNServiceShadowActivity>? = null

        /**
         * Completes at once when the permission is already granted; otherwise shows the activity
         * and completes when the user answers. Fails with VpnPermissionDeniedException on a
         * refusal; cancelled through the token.
         */
        fun start(context: Context, cancellationToken: CancellationToken): Task<Void> {
            if (VpnService.prepare(context) == null) {
                return Task.forResult(null)
            }
            val source = TaskCompletionSource<Void>()
            // A start still waiting is cancelled, so only the latest caller gets the answer.
            pending?.trySetCancelled()
            pending = source
            // After a cancellation, the trySetError in onDestroy finds the task already completed
            // and has no effect.
            cancellationToken.register {
                source.trySetCancelled()
                stop(context)
            }
            // NEW_TASK lets a non-activity context, such as the application, start it.
            context.startActivity(
                Intent(context, StartVPNServiceShadowActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return source.task
        }

        /**
         * Closes the activity if it is showing.
         */
        fun stop(context: Context) {
            val activity = current?.get() ?: return
            current = null
            // finish() is posted to the main thread because the token may call stop on another
            // thread.
            Handler(Looper.getMainLooper()).post { activity.finish() }
        }
    }
}
