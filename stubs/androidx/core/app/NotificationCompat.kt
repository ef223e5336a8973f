// Stand-in for androidx.core's NotificationCompat (not served by the registries reached here): the
// Builder hands on to android.app.Notification.Builder with the same channel id.
package androidx.core.app

import android.app.Notification
import android.content.Context

class NotificationCompat {
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }

        fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }

        fun build(): Notification = builder.build()
    }
}
