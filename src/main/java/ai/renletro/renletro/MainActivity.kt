/*
 * Connects a Flutter method channel to native control of StudySessionAppLockerService, Do Not
 * Disturb, and three grants: overlay, usage access and notification policy access. onCreate
 * registers the channel handler. handleMethodCall dispatches on the method name, compared against
 * LockerConstants keys, and replies through result.success with an okCode or koCode string, a
 * Boolean or a JSON string. The activate call sets language first, and startLockerIfPermitted then
 * passes it to the service as an extra. Starting the locker also silences interruptions, and only
 * the disable-DND call restores them.
 */
package ai.renletro.renletro

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import org.json.JSONObject

class MainActivity: FlutterActivity() {
    /**
     * Channel name; the Dart side must open a MethodChannel with the same string or its calls
     * never reach this handler.
     */
    private val channelName: String = "renletro"
    /**
     * Sent to the locker service as the "language" extra; stays "EN" until an activate call sets a
     * new value.
     */
    private var language = "EN"
    private val overlayRequestCode = 100
    private val usageRequestCode = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers plugins on the activity's own engine, the one used below.
        GeneratedPluginRegistrant.registerWith(this.flutterEngine!!)
        // The engine exists only after super.onCreate has run; the !! throws if no engine is
        // attached.
        val flutterEngine = this.flutterEngine!!
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val methodChannel = MethodChannel(messenger, channelName)

        methodChannel.setMethodCallHandler { call, result ->
            handleMethodCall(this, call, result)
        }
    }

    /**
     * Reads each grant once, opens a settings screen for each one that is missing, and returns
     * whether all three were held before the user could act. A false result is therefore not
     * revised after the user grants access, so the current state must be queried again later.
     */
    private fun requestAllPermissions(): Boolean {
        val canDrawOverlays = Settings.canDrawOverlays(this)
        val hasUsageStatsPermission = hasUsageStatsPermission()
        val notificationManager = this.getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If any permission is missing, request it
        if (!canDrawOverlays) {
            // The "package:" URI opens the settings page for this app directly rather than the
            // full list.
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + packageName)
            )
            startActivityForResult(intent, overlayRequestCode)
        }
        if (!hasUsageStatsPermission) {
            val intent = Intent(
                Settings.ACTION_USAGE_ACCESS_SETTINGS,
                Uri.parse("package:" + packageName)
            )
            startActivityForResult(intent, usageRequestCode)
        }
        // This screen is started without a request code and without a package URI.
        if (!notificationManager.isNotificationPolicyAccessGranted ) {
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            this.getContext().startActivity(intent)
        }
        // Check if permissions are granted
        return canDrawOverlays && hasUsageStatsPermission && notificationManager.isNotificationPolicyAccessGranted
    }

    /**
     * Order is fixed as overlay, usage access, notification policy; handleMethodCall reads indexes
     * 0 to 2, so both must change together.
     */
    private fun getPermissionStates(): List<Boolean> {
        val canDrawOverlays = Settings.canDrawOverlays(this)
        val hasUsageStatsPermission = hasUsageStatsPermission()
        val notificationManager = this.getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        return listOf(canDrawOverlays, hasUsageStatsPermission, notificationManager.isNotificationPolicyAccessGranted)
    }

    /**
     * Returns false with no side effects if any grant is missing; otherwise it starts the service
     * with the current language, blocks interruptions and returns true.
     */
    private fun startLockerIfPermitted(): Boolean {
        val notificationManager =
            this.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val canDrawOverlays = Settings.canDrawOverlays(this)
        val hasUsageStatsPermission = hasUsageStatsPermission()
        if (!canDrawOverlays || !hasUsageStatsPermission || !notificationManager.isNotificationPolicyAccessGranted) {
            return false
        }

        val serviceIntent = Intent(this, StudySessionAppLockerService::class.java)
        serviceIntent.putExtra("language", language)

        // From API 26 an app must use startForegroundService to start a service that will run in
        // the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.getContext().startForegroundService(serviceIntent)
        } else {
            this.getContext().startService(serviceIntent)
        }

        // Stops alerts and notifications to the user
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // stopAppLocker does not undo this filter; only disableDoNotDisturb sets it back to
            // FILTER_ALL.
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        }

        return true
    }

    /**
     * Stopping a service that is not running only returns false, so activate can call this every
     * time.
     */
    private fun stopAppLocker() {
        this.stopService(Intent(this, StudySessionAppLockerService::class.java))
    }

    /**
     * Matches by class name. From API 26 the system lists only the caller's own services, which
     * still includes this app's locker.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {

        if (call.method == LockerConstants.activeLockerKey) {
            val activeParameters = call.arguments as java.util.HashMap<*, *>
            try {
                // A null or non-String language throws here, and the catch replies koCode.
                activity.language = activeParameters.get("language") as String

                // The locker is stopped before the start attempt, so if a grant is now missing it
                // stays off and the reply is koCode.
                activity.stopAppLocker()
                val status: String = if(activity.startLockerIfPermitted()){
                    LockerConstants.okCode
                }else{
                    LockerConstants.koCode
                }
                result.success(status)
            } catch (e: Exception) {
                result.success(LockerConstants.koCode)
            }

        } else if (call.method == LockerConstants.unactiveLockerKey) {
            try {
                activity.stopAppLocker()
                result.success(LockerConstants.okCode)
            } catch (e: Exception) {
                result.success(LockerConstants.koCode)
            }
        } else if (call.method == LockerConstants.lockerStatusKey) {
            // This branch replies with a Boolean, not an ok or ko code string.
            val status = activity.isServiceRunning(StudySessionAppLockerService::class.java)
            result.success(status)
        }
        else if (call.method == LockerConstants.enableNoDisturbKey) {
            // Replies okCode even when access is missing and only the settings screen was opened.
            activity.enableDoNotDisturb(activity.getContext())
            result.success(LockerConstants.okCode)
        } else if (call.method == LockerConstants.disableNoDisturbKey) {
            // Replies okCode even when nothing changed because access was missing.
            activity.disableDoNotDisturb(activity.getContext())
            result.success(LockerConstants.okCode)
        }
        else if (call.method == LockerConstants.permissionsKey) {
            // okCode only if all three grants were already held before any settings screen opened.
            val permissionsGranted = activity.requestAllPermissions()
            if (permissionsGranted) {
                result.success(LockerConstants.okCode)
            } else {
                result.success(LockerConstants.koCode)
            }
        }
        else if (call.method == LockerConstants.permissionsListKey) {
            val permissions = activity.getPermissionStates()
            // For example, all granted gives
            // {"overlay_permission":true,"usage_permission":true,"notification_policy_permission":true},
            // sent as a string for Dart to decode.
            val jsonObject = JSONObject()
            jsonObject.put("overlay_permission", permissions[0])
            jsonObject.put("usage_permission", permissions[1])
            jsonObject.put("notification_policy_permission", permissions[2])

            result.success(jsonObject.toString())
        }
    }

    /**
     * MODE_DEFAULT means the app op defers to the manifest permission, so the check falls back to
     * PACKAGE_USAGE_STATS. Otherwise only MODE_ALLOWED counts, and MODE_IGNORED or MODE_ERRORED
     * give false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun hasUsageStatsPermission(): Boolean {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            packageName
        )
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

    /**
     * Without policy access it changes nothing and opens the access settings screen instead.
     */
    fun enableDoNotDisturb(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Check if the app has permission to access DND settings
        if (notificationManager.isNotificationPolicyAccessGranted) {
            // Enable DND
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
            }
        } else {
            // The app doesn't have permission to access DND settings, request permission
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            context.startActivity(intent)
        }
    }

    /**
     * Returns quietly without access. FILTER_ALL lets every interruption through again, undoing
     * the NONE filter set here or by startLockerIfPermitted.
     */
    fun disableDoNotDisturb(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Check if the app has permission to access DND settings
        if (!notificationManager.isNotificationPolicyAccessGranted) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        }
    }

    /**
     * Only hands the result to the superclass; later calls read permission state again instead of
     * using these results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
