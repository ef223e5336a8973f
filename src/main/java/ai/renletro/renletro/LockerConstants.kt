/*
 * Holds the fixed values the locker service reads: the overlay's title, message and unlock-button
 * text in three languages with their language codes, the app's own package name, several string
 * keys, and the package names whose move to the foreground brings up the overlay.
 */
package ai.renletro.renletro

public class LockerConstants {
    companion object {
        /**
         * Codes are matched by exact, case-sensitive equality, so a lowercase "en" selects the
         * Spanish texts.
         */
        val englishCode: String = "EN"
        val englishLockedTitle: String = "App locked by Focusly"
        val englishLockedMessage: String = "You are currently in a study session"
        val englishUnlockButton: String = "Access anyway"

        /**
         * Usage events from this package are skipped before the monitored-list check.
         */
        val appPackage: String = "ai.renletro.renletro"

        val spanishCode: String = "ES"
        val spanishLockedTitle: String = "Aplicación bloqueada por Focusly"
        val spanishLockedMessage: String = "Te encuentras actualmente en una sesión de estudio"
        val spanishUnlockButton: String = "Acceder de todos modos"

        val frenchCode: String = "FR"
        val frenchLockedTitle: String = "Application verrouillée par Focusly"
        val frenchLockedMessage: String = "Tu as lancé une session d'étude sans distraction. Si tu veux accéder aux autres applications, déverrouille le pomodoro."
        val frenchUnlockButton: String = "Accéder de toute façon"

        val okCode: String = "OK"
        val koCode: String = "KO"

        val permissionsKey: String = "getPermissions"
        val permissionsListKey: String = "getPermissionsList"

        val enableNoDisturbKey: String = "enableNoDisturbMode"
        val disableNoDisturbKey: String = "disableNoDisturbMode"

        val lockerStatusKey: String = "getLockerStatus"

        val activeLockerKey: String = "activeLocker"
        val unactiveLockerKey: String = "unactiveLocker"

        /**
         * Each entry must be a full package name, because it is compared by exact equality with
         * the trimmed event package name. The list is scanned once per usage event on every 500 ms
         * poll.
         */
        val monitoredPackages = listOf(
            "com.whatsapp",
            "com.netflix.mediaclient",
            "com.facebook.katana",
            "com.snapchat.android",
            "com.amazon.avod.thirdpartyclient",
            "com.disney.disneyplus",
            "com.facebook.orca",
            "com.twitter.android",
            "com.zhiliaoapp.musically",
            "com.instagram.android",
            "org.telegram.messenger",
            "com.linkedin.android",
            "com.pinterest",
            "com.reddit.frontpage",
            "com.tumblr",
            "com.discord",
            "com.viber.voip",
            "com.tencent.mm",
            "jp.naver.line.android",
            "com.google.android.youtube",
            "com.hbo.hbonow",
            "com.hulu.plus"
        )
    }
}
