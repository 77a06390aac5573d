/*
 * Shows the notification preferences as a scrollable list of switches plus two quiet-hours
 * buttons, and keeps them in step between a server API and a local JSON copy. On start it fetches
 * the preferences from the server, falls back to the local copy and then to built-in defaults, and
 * renders whichever it gets. Each toggle or time choice builds a new immutable snapshot from
 * currentPreferences, saves it locally, redraws the screen and then sends the whole snapshot to
 * the server. The local copy lives under the "preferences" key of the "notification_preferences"
 * store, which PopupNotificationManager reads too.
 */
package cc.melviza.app.notifications

import android.app.TimePickerDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import melviza.core.ChannelLog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlinx.coroutines.launch
import java.util.Calendar

class NotificationSettingsActivity : ComponentActivity() {

    companion object {
        private const val TAG = "NotificationSettings"
        /**
         * Must match PopupNotificationManager.PREFS_NAME, because popups are filtered by what this
         * screen saves there.
         */
        private const val PREFS_NAME = "notification_preferences"
        private const val API_BASE_URL = "https://api.service.example/"
    }

    /**
     * Store that holds the JSON snapshot. savePreferencesLocally and updateUI have parameters with
     * the same name, so the store is reached there as this.preferences.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var notificationApi: NotificationApi
    private lateinit var gson: Gson

    /**
     * Latest snapshot shown on screen. It stays null until loadPreferences finishes, and
     * buildPreferencesUpdate falls back to defaults in that case.
     */
    private var currentPreferences: NotificationPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before loadPreferences, whose coroutine uses the lateinit fields set here.
        initializeComponents()
        createUI()
        loadPreferences()
    }

    private fun initializeComponents() {
        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        gson = Gson()

        // Инициализируем Retrofit для API
        val retrofit =
            Retrofit.Builder().apply {
                baseUrl(API_BASE_URL)
                // Gson converter parses the response wrappers that carry success and data fields,
                // and serializes the snapshot sent by updatePreferences.
                addConverterFactory(GsonConverterFactory.create(Gson()))
            }.build()

        notificationApi = retrofit.create(NotificationApi::class.java)
    }

    private fun createUI() {
        setTitle("Настройки уведомлений")

        Toast.makeText(this, "Настройки уведомлений (в разработке)", Toast.LENGTH_LONG).show()
    }

    /**
     * Three outcomes: a successful response with data is cached, saved locally and rendered. A
     * successful response without data, or an unsuccessful one, silently renders the local copy. A
     * thrown exception renders the local copy and also shows an error toast.
     */
    private fun loadPreferences() {
        lifecycleScope.launch {
            try {
                // Загружаем настройки с сервера
                val response = notificationApi.getPreferences()

                // Success needs both a 2xx HTTP status and success == true in the body, so a
                // missing body counts as failure.
                if (response.isSuccessful && response.body()?.success == true) {
                    val serverPreferences = response.body()?.data
                    if (serverPreferences != null) {
                        currentPreferences = serverPreferences
                        // Saving before rendering means a later start without network still sees
                        // the last server values.
                        savePreferencesLocally(serverPreferences)
                        updateUI(serverPreferences)
                    } else {
                        // Загружаем из локального хранилища
                        val localPreferences = loadPreferencesLocally()
                        currentPreferences = localPreferences
                        updateUI(localPreferences)
                    }
                } else {
                    // Загружаем из локального хранилища
                    val localPreferences = loadPreferencesLocally()
                    currentPreferences = localPreferences
                    updateUI(localPreferences)
                }
            } catch (e: Exception) {
                ChannelLog.w("Error loading preferences: ", e.message, TAG)

                // Загружаем из локального хранилища
                val localPreferences = loadPreferencesLocally()
                currentPreferences = localPreferences
                updateUI(localPreferences)

                showError("Ошибка загрузки настроек: ${e.message}")
            }
        }
    }

    /**
     * A missing key gives the defaults, and JSON that Gson cannot parse throws and is caught,
     * giving the defaults as well.
     */
    private fun loadPreferencesLocally(): NotificationPreferences =
        try {
            val json = preferences.getString("preferences", null)
            if (json != null) {
                gson.fromJson(json, NotificationPreferences::class.java)
            } else {
                getDefaultPreferences()
            }
        } catch (e: Exception) {
            ChannelLog.w("Error loading local preferences: ", e.message, TAG)
            getDefaultPreferences()
        }

    /**
     * All channels and categories are on except marketing, and the quiet hours are unset. The
     * values are the same as PopupNotificationManager.getDefaultPreferences.
     */
    private fun getDefaultPreferences(): NotificationPreferences =
        NotificationPreferences(
            push =
                PushSettings(
                    enabled = true,
                    news = true,
                    updates = true,
                    security = true,
                    marketing = false,
                ),
            popup =
                PopupSettings(
                    enabled = true,
                    news = true,
                    updates = true,
                    security = true,
                    marketing = false,
                ),
            general =
                GeneralSettings(
                    sound = true,
                    vibration = true,
                    quietHoursStart = null,
                    quietHoursEnd = null,
                ),
        )

    private fun savePreferencesLocally(preferences: NotificationPreferences) {
        try {
            val json = gson.toJson(preferences)
            // apply() writes asynchronously, so the call returns before the data reaches disk.
            this.preferences.edit().putString("preferences", json).apply()
        } catch (e: Exception) {
            ChannelLog.w("Error saving local preferences: ", e.message, TAG)
        }
    }

    /**
     * Rebuilds the whole view tree on each call and replaces the content view. The same method
     * serves the first render and every redraw after a change.
     */
    private fun updateUI(preferences: NotificationPreferences) {
        // One switch per boolean key of buildPreferencesUpdate, then the two quiet-hours buttons.
        val switches = linkedMapOf(
            "push.enabled" to preferences.push.enabled,
            "push.news" to preferences.push.news,
            "push.updates" to preferences.push.updates,
            "push.security" to preferences.push.security,
            "push.marketing" to preferences.push.marketing,
            "popup.enabled" to preferences.popup.enabled,
            "popup.news" to preferences.popup.news,
            "popup.updates" to preferences.popup.updates,
            "popup.security" to preferences.popup.security,
            "popup.marketing" to preferences.popup.marketing,
            "general.sound" to preferences.general.sound,
            "general.vibration" to preferences.general.vibration,
        )
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        for ((key, checked) in switches) {
            val switch = Switch(this)
            switch.text = key
            // The checked state is set before the listener is attached, so building the screen
            // does not fire updatePreference.
            switch.isChecked = checked
            switch.setOnCheckedChangeListener { _, isChecked -> updatePreference(key, isChecked) }
            layout.addView(switch)
        }
        val start = Button(this)
        // An unset time is shown as "--:--".
        start.text = "general.quiet_hours_start ${preferences.general.quietHoursStart ?: "--:--"}"
        start.setOnClickListener { showQuietHoursDialog(true) }
        layout.addView(start)
        val end = Button(this)
        end.text = "general.quiet_hours_end ${preferences.general.quietHoursEnd ?: "--:--"}"
        end.setOnClickListener { showQuietHoursDialog(false) }
        layout.addView(end)
        val scroll = ScrollView(this)
        scroll.addView(layout)
        setContentView(scroll)
    }

    /**
     * Maps a dotted key to one field through nested data-class copies and leaves everything else
     * as it was. For example, "push.news" with false gives currentPrefs.copy(push = push.copy(news
     * = false)). An unknown key returns the snapshot unchanged. Switch keys expect a Boolean and
     * quiet-hours keys a String?, so a value of the wrong type throws ClassCastException, which
     * updatePreference catches.
     */
    private fun buildPreferencesUpdate(
        key: String,
        value: Any?,
    ): NotificationPreferences {
        // Обновляем локальные настройки
        val currentPrefs = currentPreferences ?: getDefaultPreferences()
        return when (key) {
            "push.enabled" -> currentPrefs.copy(
                push = currentPrefs.push.copy(enabled = value as Boolean),
            )
            "push.marketing" -> currentPrefs.copy(
                push = currentPrefs.push.copy(marketing = value as Boolean),
            )
            "push.news" -> currentPrefs.copy(
                push = currentPrefs.push.copy(news = value as Boolean),
            )
            "push.updates" -> currentPrefs.copy(
                push = currentPrefs.push.copy(updates = value as Boolean),
            )
            "push.security" -> currentPrefs.copy(
                push = currentPrefs.push.copy(security = value as Boolean),
            )
            "popup.enabled" -> currentPrefs.copy(
                popup = currentPrefs.popup.copy(enabled = value as Boolean),
            )
            "popup.marketing" -> currentPrefs.copy(
                popup = currentPrefs.popup.copy(marketing = value as Boolean),
            )
            "popup.news" -> currentPrefs.copy(
                popup = currentPrefs.popup.copy(news = value as Boolean),
            )
            "popup.updates" -> currentPrefs.copy(
                popup = currentPrefs.popup.copy(updates = value as Boolean),
            )
            "popup.security" -> currentPrefs.copy(
                popup = currentPrefs.popup.copy(security = value as Boolean),
            )
            "general.sound" -> currentPrefs.copy(
                general = currentPrefs.general.copy(sound = value as Boolean),
            )
            "general.vibration" -> currentPrefs.copy(
                general = currentPrefs.general.copy(vibration = value as Boolean),
            )
            "general.quiet_hours_start" -> currentPrefs.copy(
                general = currentPrefs.general.copy(quietHoursStart = value as String?),
            )
            "general.quiet_hours_end" -> currentPrefs.copy(
                general = currentPrefs.general.copy(quietHoursEnd = value as String?),
            )
            else -> currentPrefs
        }
    }

    /**
     * Local save and redraw happen first, then the server call. A failed server update shows an
     * error, but the local change stays.
     */
    private fun updatePreference(
        key: String,
        value: Any?,
    ) {
        lifecycleScope.launch {
            try {
                val updatedPrefs = buildPreferencesUpdate(key, value)

                // Сохраняем локально
                savePreferencesLocally(updatedPrefs)
                // Assigned before the network call, so a second quick change builds on this one
                // rather than on the older snapshot.
                currentPreferences = updatedPrefs
                updateUI(updatedPrefs)

                // Отправляем на сервер
                val response = notificationApi.updatePreferences(updatedPrefs)

                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@NotificationSettingsActivity, "Настройка обновлена", Toast.LENGTH_SHORT).show()
                } else {
                    Log.w(TAG, "Failed to update preference on server: $key = $value")
                    showError("Ошибка обновления настройки на сервере")
                }
            } catch (e: Exception) {
                ChannelLog.w("Error updating preference: ", e.message, TAG)
                showError("Ошибка: ${e.message}")
            }
        }
    }

    /**
     * The picker opens at the current clock time, not at the stored quiet-hours value, and uses
     * the 24-hour format.
     */
    private fun showQuietHoursDialog(isStart: Boolean) {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        TimePickerDialog(
            this,
            { _, selectedHour, selectedMinute ->
                val timeString = String.format("%02d:%02d", selectedHour, selectedMinute)
                if (isStart) {
                    updatePreference("general.quiet_hours_start", timeString)
                } else {
                    updatePreference("general.quiet_hours_end", timeString)
                }
            },
            hour,
            minute,
            true,
        ).show()
    }

    private fun showError(message: String) {
        // runOnUiThread lets this be called from any thread.
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }
}
