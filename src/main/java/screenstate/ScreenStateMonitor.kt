package screenstate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Tells its listeners when the screen turns off or on. The constructor only keeps the Context, so
 * a service may build it before it has a base context; the receiver is registered in start().
 */
class ScreenStateMonitor(private val context: Context) {

    interface ScreenStateListener {
        fun onScreenOff()
        fun onScreenOn()
    }

    private val listeners = mutableListOf<ScreenStateListener>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> listeners.forEach { it.onScreenOff() }
                Intent.ACTION_SCREEN_ON -> listeners.forEach { it.onScreenOn() }
            }
        }
    }

    fun addListener(listener: ScreenStateListener) {
        listeners.add(listener)
    }

    fun start() {
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        context.registerReceiver(receiver, filter)
    }

    fun stop() {
        context.unregisterReceiver(receiver)
    }
}
