/*
 * Accepts broadcasts and ignores them: onReceive leaves its body empty.
 */
package ai.renletro.renletro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootUpReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
    }
}
