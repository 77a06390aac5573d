/*
 * Robolectric tests of the notifications client, the settings screen and the in-app popup against
 * NotificationApiServer, whose notification list and preferences JSON the tests set and read
 * directly. Each test starts the server and checks behaviour while it answers. It then stops the
 * server and checks the fallback: zero counts, empty lists and false from the client, and the last
 * locally stored preferences on the settings screen. waitFor bridges answers that arrive on other
 * threads by idling the main looper between short sleeps.
 */
package cc.melviza.app.notifications

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Switch
import cc.melviza.app.MainActivity
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.NotificationApiServer

/** Runs the main looper until check holds (network answers arrive on other threads). */
fun waitFor(check: () -> Boolean) {
    // Up to 250 rounds of 20 ms, about 5 s; the check runs after each idle, so work just posted to
    // the main thread counts.
    for (i in 0 until 250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached")
}

/** The notifications API client against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NotificationManagerTest {
    @Test
    fun callsTheApiAndFallsBackWhenItIsDown(): Unit = runBlocking {
        NotificationApiServer.start()
        // Three unread notifications titled n0, n1 and n2 in the news category, none with a link.
        for (i in 0 until 3) NotificationApiServer.add("n$i", "news", null)
        val manager = NotificationManager.getInstance(RuntimeEnvironment.getApplication())
        assertEquals(3, manager.getUnreadCount())
        // With three items and limit 2, page 2 holds only n2, so pages count from 1.
        val page = manager.loadNotifications(page = 2, limit = 2)
        assertEquals(listOf("n2"), page.map { it.title })
        assertTrue(manager.markAsRead(page[0].id))
        assertEquals(2, manager.getUnreadCount())
        // An id the server does not know yields false.
        assertFalse(manager.markAsRead(99))
        assertTrue(manager.markAllAsRead())
        assertEquals(0, manager.getUnreadCount())

        val before = manager.getPreferences()
        // Flips only the marketing push flag, so the equality checks below see exactly one field
        // changed.
        val changed = before.copy(push = before.push.copy(marketing = !before.push.marketing))
        assertTrue(manager.updatePreferencesOnServer(changed))
        assertEquals(changed, manager.getPreferences())
        // The server's stored JSON must decode to the same value, so the update reached the server
        // and did not stay local.
        assertEquals(changed, Gson().fromJson(NotificationApiServer.preferences, NotificationPreferences::class.java))

        NotificationApiServer.stop()
        // With the server down each call falls back instead of throwing: zero, an empty list, or
        // false.
        assertEquals(0, manager.getUnreadCount())
        assertEquals(emptyList<AppNotification>(), manager.loadNotifications())
        assertFalse(manager.markAsRead(1))
        assertFalse(manager.markAllAsRead())
        assertFalse(manager.updatePreferencesOnServer(before))
        // The failed update leaves the last stored preferences, so getPreferences still returns
        // changed, not before.
        assertEquals(changed, manager.getPreferences())
    }
}

/** The settings screen shows the server's values and sends each change. */
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsActivityTest {
    /**
     * Looks a control up by its displayed text, which carries its preference key; returns null
     * until the screen has built its views.
     */
    private fun viewOf(activity: Activity, key: String): View? {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT)
        return found.firstOrNull()
    }

    private fun switchOf(activity: Activity, key: String): Switch? = viewOf(activity, key) as Switch?

    @Test
    fun showsSavesAndFallsBackToTheLocalCopy() {
        NotificationApiServer.start()
        val server = NotificationPreferences(
            PushSettings(true, true, true, true, false),
            PopupSettings(true, false, true, true, true),
            GeneralSettings(true, false, "22:00", "07:00"),
        )
        // The server answers the screen's load with this JSON.
        NotificationApiServer.preferences = Gson().toJsonTree(server)
        val activity = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        // The switches exist only after the load answer has arrived.
        waitFor { switchOf(activity, "popup.marketing") != null }
        assertTrue(switchOf(activity, "popup.marketing")!!.isChecked)
        assertFalse(switchOf(activity, "popup.news")!!.isChecked)

        val toasts = ShadowToast.shownToastCount()
        switchOf(activity, "push.news")!!.performClick()
        // Waits for the toast the change produces; the sleep and extra idle then give any second
        // send time to show a second toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Настройка обновлена" }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(toasts + 1, ShadowToast.shownToastCount()) // sent once, no loop through the redrawn switch
        val expected = server.copy(push = server.push.copy(news = false))
        // The change is stored in the "notification_preferences" shared preferences under
        // "preferences" and also on the server, and both must equal the server values with
        // push.news off.
        val local = activity.getSharedPreferences("notification_preferences", 0).getString("preferences", null)
        assertEquals(expected, Gson().fromJson(local, NotificationPreferences::class.java))
        assertEquals(expected, Gson().fromJson(NotificationApiServer.preferences, NotificationPreferences::class.java))

        viewOf(activity, "general.quiet_hours_start")!!.performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Picks 23:05 and confirms; the button label then shows the key followed by the time with
        // zero-padded minutes.
        picker.updateTime(23, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { (viewOf(activity, "general.quiet_hours_start") as Button).text == "general.quiet_hours_start 23:05" }

        NotificationApiServer.stop()
        // A new screen with the server stopped shows the load-error toast and falls back to the
        // local copy saved above, so push.news stays off and popup.marketing stays on.
        val offline = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Ошибка загрузки настроек") }
        assertFalse(switchOf(offline, "push.news")!!.isChecked)
        assertTrue(switchOf(offline, "popup.marketing")!!.isChecked)
    }
}

/** The in-app popup follows the settings and marks what it showed as read. */
@RunWith(RobolectricTestRunner::class)
class PopupNotificationManagerTest {
    @Test
    fun showsOnlyEnabledCategoriesAndMarksRead() {
        NotificationApiServer.start()
        NotificationApiServer.add("news", "news", "https://example.org/a")
        NotificationApiServer.add("ads", "marketing", null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Destructuring relies on the list coming back in the order the two were added: news, then
        // ads.
        val (news, ads) = runBlocking { NotificationManager.getInstance(activity).loadNotifications() }
        val popups = PopupNotificationManager(activity)

        popups.showPopupNotification(ads) // marketing is off by default
        // No dialog is shown for the disabled category.
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        popups.showPopupNotification(news)
        // The negative button closes the popup and marks the notification read, so one of the two
        // stays unread on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { NotificationApiServer.unreadCount() == 1 }

        popups.showPopupNotification(news)
        // The positive button opens the notification's link with an ACTION_VIEW intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/a", view.dataString)

        // With this set stored locally, showing news again adds no dialog and the count stays at
        // the two shown earlier, so the popup reads the local copy.
        val popupsOff = NotificationPreferences(
            PushSettings(true, true, true, true, false),
            PopupSettings(false, true, true, true, true),
            GeneralSettings(true, true, null, null),
        )
        activity.getSharedPreferences("notification_preferences", 0).edit()
            .putString("preferences", Gson().toJson(popupsOff)).commit()
        popups.showPopupNotification(news)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }
}
