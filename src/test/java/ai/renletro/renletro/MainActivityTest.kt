/*
 * Checks the answers MainActivity gives to the method calls arriving on the channel named
 * "renletro", and what each call does to the device as seen through Robolectric's shadows. Each
 * test first sets the three permission states with permissions(). It then sends a call through
 * call(), which reaches the handler MainActivity registered and returns whatever that handler
 * passed to success(). Service starts and stops, launched activities and the notification
 * manager's interruption filter are then read back from the shadows. The activity is rebuilt
 * before every test, so handlers and answers never carry over between tests.
 */
package ai.renletro.renletro

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * Launches MainActivity under Robolectric and delivers the Dart side's calls over the channel
 * "renletro" through the Flutter stand-in; the host's permissions are set through shadows.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application context that the shadows below are looked up on and that started and stopped
     * services are read from.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its interruption filter is the do-not-disturb state that the tests set up and read back.
     */
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // setup() takes the activity through creation and resume, so its FlutterEngine exists and
        // its channel handler is registered before any call().
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun call(method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        // The handler is looked up under the channel name on every call. The !! fails the test at
        // once if no handler was registered.
        val handler = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers["renletro"]!!
        // The result lambda keeps what success() receives. An answer given only after onMethodCall
        // returns is not seen, and call() then returns null.
        handler.onMethodCall(MethodCall(method, arguments)) { answer = it }
        return answer
    }

    /**
     * Each flag grants (true) or withholds (false) one permission: drawing overlays, the
     * usage-stats app-op for this uid and package, and notification-policy access.
     */
    private fun permissions(overlay: Boolean, usage: Boolean, policy: Boolean) {
        ShadowSettings.setCanDrawOverlays(overlay)
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
            if (usage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        )
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(policy)
    }

    /**
     * The component that started, stopped and running services are compared with. app is declared
     * above it, so it is already set when this initializer runs.
     */
    private val lockerService = ComponentName(app, StudySessionAppLockerService::class.java)

    @Test
    fun getPermissionsListAnswersTheJsonOfTheThreePermissionStates() {
        // With usage alone withheld, the mixed states show that each JSON key follows its own
        // permission.
        permissions(overlay = true, usage = false, policy = true)
        val json = JSONObject(call("getPermissionsList") as String)
        assertEquals(true, json.getBoolean("overlay_permission"))
        assertEquals(false, json.getBoolean("usage_permission"))
        assertEquals(true, json.getBoolean("notification_policy_permission"))
    }

    @Test
    fun activeLockerRestartsTheLockerWithTheLanguageAndSilencesInterruptions() {
        // activeLocker answers OK in the case where all three permissions are granted.
        permissions(overlay = true, usage = true, policy = true)
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)

        assertEquals("OK", call("activeLocker", hashMapOf("language" to "FR")))
        // The locker is stopped before it is started, so a locker that is already running is
        // restarted with the new language.
        assertEquals(lockerService, shadowOf(app).nextStoppedService.component)
        val started = shadowOf(app).nextStartedService
        assertEquals(lockerService, started.component)
        assertEquals("FR", started.getStringExtra("language"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.currentInterruptionFilter)
    }

    @Test
    fun activeLockerStartsNothingWithAPermissionMissingOrNoLanguage() {
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        // missing takes the values 0, 1 and 2, and each pass withholds exactly one permission: 0
        // withholds overlay, 1 withholds usage, 2 withholds notification policy.
        for (missing in 0..2) {
            permissions(overlay = missing != 0, usage = missing != 1, policy = missing != 2)
            assertEquals("KO", call("activeLocker", hashMapOf("language" to "EN")))
        }
        permissions(overlay = true, usage = true, policy = true)
        // Even with every permission granted, a missing "language" key or a language that is not a
        // string still answers KO.
        assertEquals("KO", call("activeLocker", hashMapOf("lang" to "EN")))
        assertEquals("KO", call("activeLocker", hashMapOf("language" to 1)))

        // The shadow's queue of started services is empty after all five calls, so none of them
        // started the locker.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)
    }

    @Test
    fun unactiveLockerStopsTheLocker() {
        // unactiveLocker answers OK even though no locker was started in this test.
        assertEquals("OK", call("unactiveLocker"))
        assertEquals(lockerService, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun getLockerStatusTellsWhetherTheLockerServiceRuns() {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // No running services are set yet, so the status is false. Adding the locker's component
        // to ActivityManager's running list then makes it true.
        assertEquals(false, call("getLockerStatus"))

        val running = ActivityManager.RunningServiceInfo()
        running.service = lockerService
        shadowOf(activityManager).setServices(listOf(running))
        assertEquals(true, call("getLockerStatus"))
    }

    @Test
    fun enableNoDisturbModeSilencesWithAccessAndElseAsksForIt() {
        permissions(overlay = true, usage = true, policy = true)
        // With policy access, interruptions are silenced directly and no settings screen is
        // opened.
        assertEquals("OK", call("enableNoDisturbMode"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.currentInterruptionFilter)
        assertNull(shadowOf(activity).nextStartedActivity)

        permissions(overlay = true, usage = true, policy = false)
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        // Without policy access, the call still answers OK, leaves the filter unchanged and opens
        // the notification-policy access settings instead.
        assertEquals("OK", call("enableNoDisturbMode"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun disableNoDisturbModeRestoresInterruptionsOnlyWithAccess() {
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        permissions(overlay = true, usage = true, policy = false)
        // Without policy access the filter stays at NONE, though the answer is still OK.
        assertEquals("OK", call("disableNoDisturbMode"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.currentInterruptionFilter)

        permissions(overlay = true, usage = true, policy = true)
        assertEquals("OK", call("disableNoDisturbMode"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)
    }

    /** The screens opened since the last look, in order, with their request codes (-1: none). */
    private fun settingsOpened() = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .map { it.intent.action to it.requestCode }.toList().reversed()

    @Test
    fun getPermissionsOpensTheSettingsOfEachMissingPermission() {
        permissions(overlay = true, usage = true, policy = true)
        // settingsOpened() drains the shadow's queue, so each later check sees only the screens
        // opened by the call just before it.
        assertEquals("OK", call("getPermissions"))
        assertEquals(emptyList<Any>(), settingsOpened())

        permissions(overlay = false, usage = false, policy = false)
        assertEquals("KO", call("getPermissions"))
        // With all three permissions missing, every settings screen opens, in this order. The
        // overlay and usage screens carry request code 100, while the notification-policy screen
        // is started without a request code.
        assertEquals(
            listOf(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION to 100,
                Settings.ACTION_USAGE_ACCESS_SETTINGS to 100,
                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS to -1
            ),
            settingsOpened()
        )

        permissions(overlay = true, usage = false, policy = true)
        assertEquals("KO", call("getPermissions"))
        // Only the screen for the missing usage permission opens; the granted permissions open
        // nothing.
        assertEquals(listOf(Settings.ACTION_USAGE_ACCESS_SETTINGS to 100), settingsOpened())
    }
}
