/*
 * Runs StudySessionAppLockerService under Robolectric and checks its foreground notification and
 * the overlay it adds when a monitored app comes to the foreground. It also checks the overlay's
 * language and what unlocking, turning the screen off and destroying the service undo. Usage
 * events are queued before the service starts, and the service is started through startLocker()
 * with the Intent that MainActivity produces. awaitOverlay() then alternates real sleeps with
 * advances of the main looper until an overlay window appears. All permissions are granted before
 * each test, and any service still running is destroyed after it, so polling and overlays do not
 * leak into the next test.
 */
package ai.renletro.renletro

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Starts the locker service from the Intent that MainActivity starts for the Dart side's
 * activeLocker call, and feeds it usage events through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class StudySessionAppLockerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Null when no service is running. Tests that destroy the service themselves set it back to
     * null, so stopLocker() does not destroy it a second time.
     */
    private var controller: ServiceController<StudySessionAppLockerService>? = null

    @Before
    fun grantPermissions() {
        // All three grants must be in place for MainActivity's activeLocker to start the locker,
        // as MainActivityTest checks.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED
        )
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
    }

    @After
    fun stopLocker() {
        controller?.destroy()
    }

    private fun startLocker(language: String): StudySessionAppLockerService {
        // Each start uses a fresh MainActivity, so its channel handler receives the activeLocker
        // call as it would from the Dart side.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val handler = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers["renletro"]!!
        handler.onMethodCall(MethodCall("activeLocker", hashMapOf("language" to language))) {}
        // The Intent MainActivity started, which carries the language extra, becomes the service's
        // start Intent.
        val intent = shadowOf(app).nextStartedService
        // create() then startCommand(0, 1) run onCreate and then onStartCommand, with flags 0 and
        // start id 1.
        controller = Robolectric.buildService(StudySessionAppLockerService::class.java, intent).create().startCommand(0, 1)
        return controller!!.get()
    }

    /**
     * Usage events every 200 ms over the next 8 s, so that every poll in that time, each reading
     * the last 500 ms, finds one. They are added before the service polls: Robolectric's event
     * store is not safe to change while the poll thread reads it.
     */
    private fun foregroundEvent(packageName: String) {
        val usageStats = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        val now = System.currentTimeMillis()
        // The offsets run 100, 300 and so on up to 7900, which makes 40 events, so any 500 ms span
        // in those 8 s holds two or three of them.
        for (offset in 100L..8000L step 200) {
            usageStats.addEvent(packageName, now + offset, UsageEvents.Event.MOVE_TO_FOREGROUND)
        }
    }

    /** The overlays among the windows shown, MainActivity's among them. */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filter { it.findViewById<View>(R.id.unlockButton) != null }

    /** Idles the main looper, through the service's 500 ms post, until an overlay is shown. */
    private fun awaitOverlay(millis: Long = 3000): Boolean {
        // The deadline is in wall-clock time, because the poll thread runs in real time and not on
        // the looper's clock.
        val end = System.currentTimeMillis() + millis
        do {
            // The real sleep gives the poll thread time to read events; idleFor then runs whatever
            // was posted to the main looper, including posts up to 500 ms ahead. At the default
            // 3000 ms this makes at most about 60 passes.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (overlays().isNotEmpty()) return true
        } while (System.currentTimeMillis() < end)
        return false
    }

    /**
     * single() fails the test unless exactly one overlay is shown, so a leftover overlay from an
     * earlier start is caught.
     */
    private fun text(id: Int) = (overlays().single().findViewById<TextView>(id)).text.toString()

    @Test
    fun startedItRunsInTheForegroundAndCoversAMonitoredAppInTheChosenLanguage() {
        // The events are queued before the service starts, as foregroundEvent requires.
        foregroundEvent("com.instagram.android")
        val service = startLocker("FR")
        // The foreground notification uses the "applocker" channel.
        assertEquals("applocker", shadowOf(service).lastForegroundNotification.channelId)
        assertTrue(awaitOverlay())
        assertEquals(LockerConstants.frenchLockedTitle, text(R.id.lockerTitle))
        assertEquals(LockerConstants.frenchLockedMessage, text(R.id.lockerSubtitle))
        assertEquals(LockerConstants.frenchUnlockButton, text(R.id.unlockButton))
    }

    @Test
    fun englishAndAnyOtherCodeShowEnglishAndSpanish() {
        foregroundEvent("com.whatsapp")
        // "DE" stands for any code that is neither "EN" nor "FR", and it shows the Spanish title.
        for ((code, title) in listOf("EN" to LockerConstants.englishLockedTitle, "DE" to LockerConstants.spanishLockedTitle)) {
            startLocker(code)
            assertTrue(awaitOverlay())
            assertEquals(title, text(R.id.lockerTitle))
            // The service is destroyed between codes so that text() finds the new overlay alone.
            controller!!.destroy()
            controller = null
        }
    }

    @Test
    fun restartedByTheSystemWithNoIntentItCoversInEnglish() {
        foregroundEvent("com.whatsapp")
        // The service is built without an Intent, as happens when the system restarts it.
        controller = Robolectric.buildService(StudySessionAppLockerService::class.java).create()
        val service: Service = controller!!.get()
        // A null Intent still yields START_STICKY, and the locker falls back to English.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertTrue(awaitOverlay())
        assertEquals(LockerConstants.englishLockedTitle, text(R.id.lockerTitle))
    }

    @Test
    fun eventsOfThisAppOrOfAnUnmonitoredAppShowNothing() {
        // Both the app's own package and an unmonitored one move to the foreground, and even the
        // shorter wait finds no overlay.
        foregroundEvent(LockerConstants.appPackage)
        foregroundEvent("com.example.notes")
        startLocker("EN")
        assertFalse(awaitOverlay(millis = 1500))
    }

    @Test
    fun theUnlockButtonRemovesTheOverlayUntilTheNextMonitoredApp() {
        foregroundEvent("com.netflix.mediaclient")
        startLocker("EN")
        assertTrue(awaitOverlay())

        // Clicking unlock removes the overlay at once, without idling the looper.
        overlays().single().findViewById<Button>(R.id.unlockButton).performClick()
        assertTrue(overlays().isEmpty())

        // The app's next move to the foreground, every 200 ms here, shows it again.
        assertTrue(awaitOverlay())
    }

    @Test
    fun screenOffRemovesTheOverlay() {
        foregroundEvent("com.discord")
        startLocker("EN")
        assertTrue(awaitOverlay())

        // The broadcast reaches the service's registered receiver only once the main looper is
        // idled.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun stoppedItStopsPollingAndScreenMonitoringRestoresInterruptionsAndRemovesTheOverlay() {
        foregroundEvent("com.reddit.frontpage")
        startLocker("EN")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.currentInterruptionFilter)
        // Starting the service silences interruptions and registers a screen-off receiver;
        // destroying it undoes both.
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_SCREEN_OFF)))
        assertTrue(awaitOverlay())

        controller!!.destroy()
        controller = null
        assertTrue(overlays().isEmpty())
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_SCREEN_OFF)))
        // Events keep arriving for several more seconds, so an overlay that stays absent over 1.5
        // s shows that polling has stopped.
        assertFalse(awaitOverlay(millis = 1500))
    }

    @Test
    fun bootUpReceiverIsRegisteredForBootCompletedAndTakesNoAction() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val receivers = shadowOf(app).getReceiversForIntent(boot)
        // BootUpReceiver is the only receiver registered for the boot broadcast. Calling it
        // directly starts no service and adds no overlay.
        assertEquals(listOf(BootUpReceiver::class.java), receivers.map { it.javaClass })
        receivers.single().onReceive(app, boot)
        assertTrue(shadowOf(app).nextStartedService == null && overlays().isEmpty())
    }
}
