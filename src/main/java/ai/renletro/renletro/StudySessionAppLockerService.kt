package ai.renletro.renletro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationCompat
import screenstate.ScreenStateMonitor
import java.util.Timer
import java.util.TimerTask

/**
 * Foreground service that polls recent usage events and covers the screen with an overlay when an
 * app from the monitored list comes to the foreground.
 */
public class StudySessionAppLockerService : Service() {
    private lateinit var windowManager: WindowManager
    private var overlayView: View? = null
    private lateinit var language: String
    private var overlayShown = false

    private val screenMonitor = ScreenStateMonitor(this)
    private var checkPending = false // set on every poll tick before the foreground app check
    private val pollTimer = Timer()
    private val POLL_INTERVAL_MS = 500L // Poll every 500ms
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        val CHANNEL_ID = "applocker"
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Channel human readable title",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            channel
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("").setContentText("").build()
        // Id 1 is nonzero, as startForeground requires; the service must enter the foreground soon
        // after it starts.
        startForeground(1, notification)
        startMonitoring()
    }

    override fun onDestroy() {
        // The timer is cancelled first so that no poll tick runs while the rest of teardown
        // happens, then an overlay still waiting for its delay is dropped.
        pollTimer.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        screenMonitor.stop()
        super.onDestroy()
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    // Restore normal interruptions (turn Do Not Disturb off).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        }

        try {
            // windowManager is lateinit and first set in showOverlay, so when no overlay was ever
            // shown this call throws and the catch absorbs it.
            windowManager.removeView(overlayView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        overlayView = null;
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If the extra is missing, or the system restarts the sticky service with no intent, the
        // code is "EN"; any code other than the English or French one shows Spanish text.
        language = intent?.getStringExtra("language") ?: "EN"
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startMonitoring() {
        screenMonitor.addListener(object : ScreenStateMonitor.ScreenStateListener {
            override fun onScreenOff() {
                // Hide overlay when screen is off
                removeOverlay()
            }
            override fun onScreenOn() {
            }
        })
        screenMonitor.start()
        startPolling()
    }

    /**
     * Polls the foreground app every POLL_INTERVAL_MS milliseconds.
     */
    private fun startPolling() {
        // Starts at once, then runs every 500 ms on the Timer's own thread, not the main thread,
        // so view work has to be posted to the main looper.
        pollTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Mark a check as pending
                setCheckPending(true)
                checkForegroundApp()
            }
        }, 0, POLL_INTERVAL_MS)
    }

    /**
     * Queries the recent usage events and shows the overlay when a monitored
     * app moves to the foreground.
     */
    private fun checkForegroundApp() {
        val time = System.currentTimeMillis()
        val usageStatsManager =
            getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        // The window matches the poll period, so each tick sees roughly one period of events: at
        // time 10_000 it queries 9_500 to 10_000.
        val stats = usageStatsManager.queryEvents(
            time - POLL_INTERVAL_MS,
            time
        )
        // One Event object is reused, and getNextEvent overwrites it on each pass.
        val event = UsageEvents.Event()
        while (stats.hasNextEvent()) {
            stats.getNextEvent(event)
            val foregroundPackageName = event.packageName
            // Events from this app's own package never trigger the overlay.
            if (foregroundPackageName.trim() != LockerConstants.appPackage) {
                // Check the event type to determine the current state
                if (isLockedPackage(foregroundPackageName.trim())
                    // Only MOVE_TO_FOREGROUND events (value 1) trigger the overlay.
                    && event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                ) {
                    // The flag is set before posting, so ticks during the 500 ms delay do not
                    // queue a second overlay; only removeOverlay, or showOverlay when it fails,
                    // clears it.
                    if (!overlayShown) {
                        overlayShown = true
                        // Show overlay on main thread
                        mainHandler.postDelayed({
                            showOverlay()
                        }, 500)
                        break
                    }
                }
            }
        }
    }

    /** Called by the poll timer before each foreground app check. */
    fun setCheckPending(pending: Boolean) {
        checkPending = pending
    }

    private fun removeOverlay() {
        try {
            windowManager.removeView(overlayView)
            overlayView!!.invalidate()
            // The flag is cleared only after removeView succeeds; if removal throws, it stays true
            // and no new overlay is shown.
            overlayShown = false
        } catch (_: Exception) {}
    }

    private fun isLockedPackage(pkg: String): Boolean {
        // Exact match only; callers pass the trimmed package name.
        return LockerConstants.monitoredPackages.any { it == pkg }
    }

    /**
     * Shows the overlay over the current screen.
     */
    private fun showOverlay() {
        try {
            windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            val layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )
            layoutParams.gravity = Gravity.CENTER
            val inflater = LayoutInflater.from(this@StudySessionAppLockerService)
            overlayView = inflater.inflate(R.layout.overlay_layout, null)
            windowManager.addView(overlayView, layoutParams)
            val lockerTitle = overlayView!!.findViewById<TextView>(R.id.lockerTitle)
            val lockerSubtitle = overlayView!!.findViewById<TextView>(R.id.lockerSubtitle)
            val unlockButton = overlayView!!.findViewById<Button>(R.id.unlockButton)
            lockerTitle.text = if (language == LockerConstants.englishCode) LockerConstants.englishLockedTitle else if (language == LockerConstants.frenchCode) LockerConstants.frenchLockedTitle else LockerConstants.spanishLockedTitle
            lockerSubtitle.text = if (language == LockerConstants.englishCode) LockerConstants.englishLockedMessage else if (language == LockerConstants.frenchCode) LockerConstants.frenchLockedMessage else LockerConstants.spanishLockedMessage
            unlockButton.text = if (language == LockerConstants.englishCode) LockerConstants.englishUnlockButton else if (language == LockerConstants.frenchCode) LockerConstants.frenchUnlockButton else LockerConstants.spanishUnlockButton
            // The button only removes the overlay; the next foreground event of a monitored app
            // shows it again.
            unlockButton.setOnClickListener { v: View? -> removeOverlay() }
        } catch (_: Exception) {
            overlayShown = false
        }
    }
}
