/*
 * Connects Flutter's NaiveProxy method and event channels to MelvizaTunnelService. A "start" call
 * gathers its arguments, asks for VPN permission through VpnService.prepare if needed (parking the
 * call until the activity hands the outcome to handleVpnPrepareResult), and then sends a
 * START_NAIVE intent to the foreground service. A once-a-second Timer posts ticks to the main
 * thread. Each tick polls the service's static running flag and byte counters and pushes a
 * six-item status list to the event sink. waitingForStart covers the gap between sending the
 * intent and the service reporting it is running, and setBackgroundMode thins out ticks while the
 * app is hidden.
 */
package cc.melviza.app.naiveproxy

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log

import cc.melviza.app.tunnel.MelvizaTunnelService

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.util.Timer
import java.util.TimerTask

/**
 * The activity must pass its activity results to handleVpnPrepareResult and its visibility changes
 * to setBackgroundMode. The init block assigns the service's static callbacks, so the most
 * recently built instance is the one that receives stop notices.
 */
class NaiveProxyChannel(private val activity: Activity, flutterEngine: FlutterEngine) {

    companion object {
        private const val TAG = "NaiveProxyChannel"
        /**
         * handleVpnPrepareResult acts only on this request code and returns false for any other,
         * so the activity can hand those results elsewhere.
         */
        const val REQ_VPN_PREPARE = 2002

        // Background optimization: skip UI updates when app is not visible
        private const val BG_SKIP_TICKS = 10
    }

    /**
     * Event sink calls are made only on the main thread, so ticks from the Timer thread and the
     * service's stop callback are posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set while Dart listens and null otherwise; every emission goes through ?. so updates are
     * simply dropped when nobody listens.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var timer: Timer? = null
    /**
     * Wall-clock start of the displayed duration, set by start and by init, so after init the
     * clock counts from the reattach rather than from the real connect.
     */
    private var connectedDate: Long = 0
    /**
     * Byte totals seen on the previous emitted tick; each speed is the current total minus these.
     */
    private var lastTx = 0L
    private var lastRx = 0L
    /**
     * Volatile because the service's stop callback may clear it off the main thread.
     */
    @Volatile private var waitingForStart = false
    @Volatile private var isAppInBackground = false
    private var bgTickCounter = 0

    /**
     * Hold the start call and its arguments while the system permission dialog is open.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var pendingConfig: Map<String, Any?>? = null

    init {
        val channel =
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "cc.melviza.app/tunnel/naiveproxy")
        EventChannel(
                        flutterEngine.dartExecutor.binaryMessenger,
                        "cc.melviza.app/tunnel/naiveproxy/status"
                )
                .setStreamHandler(
                        object : EventChannel.StreamHandler {
                            override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                                eventSink = events
                            }
                            override fun onCancel(args: Any?) {
                                eventSink = null
                            }
                        }
                )

        // Replaced with a no-op because tick polls the counters itself.
        MelvizaTunnelService.naiveTrafficCallback = { _, _ -> }
        // Clears the waiting flag at once so a tick cannot report CONNECTING after the service has
        // stopped.
        MelvizaTunnelService.naiveStopCallback = {
            waitingForStart = false
            mainHandler.post { onServiceStopped() }
        }

        channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "start" -> {
                        val url = call.argument<String>("url") ?: run {
                            result.error("INVALID_ARGS", "Missing url", null); return@setMethodCallHandler
                        }
                        val name = call.argument<String>("name") ?: "NaiveProxy"
                        val dnsServers =
                                call.argument<List<String>>("dnsServers") ?: listOf("8.8.8.8", "8.8.4.4")
                        val dohUrl = call.argument<String>("dohUrl") ?: ""
                        val dohServerIP = call.argument<String>("dohServerIP") ?: ""
                        val killSwitchEnabled = call.argument<Boolean>("killSwitchEnabled") ?: false
                        val blockLAN = call.argument<Boolean>("blockLANTraffic") ?: false
                        val ipv6Protect = call.argument<Boolean>("ipv6Protect") ?: false
                        // These lists may stay null, and start then leaves their extras out of the
                        // intent.
                        val excludedRoutes = call.argument<List<String>>("excludedRoutes")
                        val allowedApps = call.argument<List<String>>("allowedApps")
                        val disallowedApps = call.argument<List<String>>("disallowedApps")
                        val aclRules = call.argument<String>("aclRules") ?: ""

                        val intent = VpnService.prepare(activity)
                        // A non-null intent means the user has not yet granted VPN permission. The
                        // call's result and arguments are parked until handleVpnPrepareResult
                        // runs; a second start before then replaces them, and the earlier result
                        // is answered with an error.
                        if (intent != null) {
                            pendingResult?.error("START_FAILED", "Replaced by a newer start", null)
                            pendingResult = result
                            pendingConfig = mapOf(
                                "url" to url,
                                "name" to name,
                                "dnsServers" to dnsServers,
                                "dohUrl" to dohUrl,
                                "dohServerIP" to dohServerIP,
                                "killSwitchEnabled" to killSwitchEnabled,
                                "blockLAN" to blockLAN,
                                "ipv6Protect" to ipv6Protect,
                                "excludedRoutes" to excludedRoutes,
                                "allowedApps" to allowedApps,
                                "disallowedApps" to disallowedApps,
                                "aclRules" to aclRules,
                            )
                            // If the activity never forwards this request's result, the parked
                            // call is never answered.
                            activity.startActivityForResult(intent, REQ_VPN_PREPARE)
                            return@setMethodCallHandler
                        }
                        start(url, name, dnsServers, dohUrl, dohServerIP, killSwitchEnabled, blockLAN, ipv6Protect, excludedRoutes, allowedApps, disallowedApps, aclRules, result)
                    }
                    "stop" -> stop(result)
                    "status" -> {
                        // stopping is checked first, so a service that is still running but
                        // shutting down reports DISCONNECTING.
                        val status = when {
                            MelvizaTunnelService.stopping -> "DISCONNECTING"
                            MelvizaTunnelService.naiveRunning -> "CONNECTED"
                            else -> "DISCONNECTED"
                        }
                        result.success(status)
                    }
                    "init" -> {
                        // Lets a fresh Dart side reattach to a tunnel that is already up. The byte
                        // baselines are left as they are, so the first speed is measured against
                        // earlier values.
                        if (MelvizaTunnelService.naiveRunning) {
                            connectedDate = System.currentTimeMillis()
                            startTimer()
                        }
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
        }
    }

    private fun start(url: String, name: String, dnsServers: List<String>, dohUrl: String, dohServerIP: String, killSwitchEnabled: Boolean, blockLAN: Boolean, ipv6Protect: Boolean, excludedRoutes: List<String>?, allowedApps: List<String>?, disallowedApps: List<String>?, aclRules: String, result: MethodChannel.Result) {
        try {
            val intent = Intent(activity, MelvizaTunnelService::class.java).apply {
                action = "START_NAIVE"
                putExtra("config_url", url)
                putExtra("server_name", name)
                putExtra("doh_url", dohUrl)
                putExtra("doh_server_ip", dohServerIP)
                putStringArrayListExtra("dns_servers", ArrayList(dnsServers))
                putExtra("kill_switch_enabled", killSwitchEnabled)
                putExtra("block_lan", blockLAN)
                putExtra("ipv6_protect", ipv6Protect)
                excludedRoutes?.let { putStringArrayListExtra("excluded_routes", ArrayList(it)) }
                allowedApps?.let { putStringArrayListExtra("allowed_apps", ArrayList(it)) }
                disallowedApps?.let { putStringArrayListExtra("disallowed_apps", ArrayList(it)) }
                putExtra("acl_rules", aclRules)
            }
            // Set before the intent is sent so ticks that run before the service sets naiveRunning
            // show CONNECTING instead of DISCONNECTED.
            waitingForStart = true
            // Success is returned as soon as the intent is sent; whether the tunnel actually comes
            // up is reported only through the event stream.
            activity.startForegroundService(intent)
            connectedDate = System.currentTimeMillis()
            // Zeroed so the first speed is measured from zero.
            lastTx = 0
            lastRx = 0
            startTimer()
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "NaiveProxy start failed: ${e.message}")
            result.error("START_FAILED", e.message, null)
        }
    }

    /**
     * The pending fields are cleared before anything is answered, so a repeated forward finds
     * nothing and cannot answer the same call twice.
     */
    fun handleVpnPrepareResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != REQ_VPN_PREPARE) return false
        val result = pendingResult
        val config = pendingConfig
        pendingResult = null
        pendingConfig = null
        // RESULT_OK with nothing parked does nothing. Any other outcome answers a parked call with
        // VPN_PERMISSION_DENIED.
        if (resultCode == android.app.Activity.RESULT_OK && result != null && config != null) {
            // The hard casts hold because the handler always filled these keys with non-null
            // values; the rest use safe casts with defaults.
            start(
                config["url"] as String,
                config["name"] as String,
                config["dnsServers"] as List<String>,
                config["dohUrl"] as? String ?: "",
                config["dohServerIP"] as? String ?: "",
                config["killSwitchEnabled"] as Boolean,
                config["blockLAN"] as Boolean,
                config["ipv6Protect"] as? Boolean ?: false,
                config["excludedRoutes"] as? List<String>,
                config["allowedApps"] as? List<String>,
                config["disallowedApps"] as? List<String>,
                config["aclRules"] as? String ?: "",
                result,
            )
        } else {
            result?.error("VPN_PERMISSION_DENIED", "User denied VPN permission", null)
        }
        return true
    }

    /**
     * The timer is stopped first so no later tick can overwrite the DISCONNECTED update. A failure
     * to reach the service is swallowed, and Dart still receives DISCONNECTED and success.
     */
    private fun stop(result: MethodChannel.Result?) {
        waitingForStart = false
        stopTimer()
        try {
            val intent = Intent(activity, MelvizaTunnelService::class.java).apply {
                action = "STOP_NAIVE"
            }
            activity.startService(intent)
        } catch (_: Exception) {
        }
        // The list holds duration, upload speed, download speed, total upload, total download and
        // state, always as strings.
        eventSink?.success(
                listOf("00:00:00", "0", "0", "0", "0", "DISCONNECTED")
        )
        result?.success(null)
    }

    private fun startTimer() {
        // Cancelling first keeps at most one timer alive when start or init is called again.
        stopTimer()
        bgTickCounter = 0
        timer = Timer().apply {
            // First tick after 500 ms, then every 1000 ms at a fixed rate, so each speed is
            // roughly bytes per second.
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    mainHandler.post { tick() }
                }
            }, 500, 1000)
        }
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    private fun onServiceStopped() {
        stopTimer()
        eventSink?.success(
                listOf("00:00:00", "0", "0", "0", "0", "DISCONNECTED")
        )
    }

    private fun tick() {
        try {
            // The timer keeps running while the tunnel is down, so Dart keeps getting CONNECTING
            // or DISCONNECTED every tick until stop or a service stop notice cancels it.
            if (!MelvizaTunnelService.naiveRunning) {
                if (waitingForStart) {
                    eventSink?.success(
                            listOf("00:00:00", "0", "0", "0", "0", "CONNECTING")
                    )
                } else {
                    eventSink?.success(
                            listOf("00:00:00", "0", "0", "0", "0", "DISCONNECTED")
                    )
                }
                return
            }

            if (waitingForStart) waitingForStart = false

            // Ticks that bump the counter to 1 through 9 return early, and the tick that reaches
            // 10 resets it and emits. The baselines do not move in between, so the reported speeds
            // then cover about ten seconds of bytes.
            if (isAppInBackground) {
                bgTickCounter++
                if (bgTickCounter < BG_SKIP_TICKS) return
                bgTickCounter = 0
            }

            // Example: 3725 s gives 01:02:05. Hours do not wrap, so 100 hours shows as "100".
            val durationSec = (System.currentTimeMillis() - connectedDate) / 1000

            val h = (durationSec / 3600).toString().padStart(2, '0')
            val m = ((durationSec % 3600) / 60).toString().padStart(2, '0')
            val s = (durationSec % 60).toString().padStart(2, '0')

            val upload = MelvizaTunnelService.txBytes
            val download = MelvizaTunnelService.rxBytes
            // A negative difference, for example when the service totals drop below the stored
            // baselines, is shown as 0.
            val uploadSpeed = upload - lastTx
            val downloadSpeed = download - lastRx
            lastTx = upload
            lastRx = download

            eventSink?.success(
                    listOf(
                                    "$h:$m:$s",
                                    (if (uploadSpeed < 0) 0 else uploadSpeed).toString(),
                                    (if (downloadSpeed < 0) 0 else downloadSpeed).toString(),
                                    upload.toString(),
                                    download.toString(),
                                    "CONNECTED"
                            )
            )
        } catch (e: Exception) {
            // Errors are logged and the tick is skipped; the timer keeps running.
            Log.w(TAG, "Naive timer error: ${e.message}")
        }
    }

    /**
     * Resetting the counter means the first update after going to the background comes ten ticks
     * later, and once back in the foreground every tick emits again.
     */
    fun setBackgroundMode(inBackground: Boolean) {
        isAppInBackground = inBackground
        bgTickCounter = 0
    }
}
