/*
 * Sends analytics, timing and log events to an Evenfall endpoint through dragonstoneClient, and
 * mirrors tracked actions and user properties to Amplitude. Every Evenfall event passes through
 * sendEvent, which adds device, installer, operator and WebView details read once at construction,
 * plus network state read again for each event. Timers live in startTimes, guarded by its own
 * lock: startTimer records a start and endTimer removes it and posts the elapsed time as a
 * duration metric. track and log return early while isDisabled is set.
 */
package analytics

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import app.core.AppConfig
import app.core.TrackingIdStore
import app.network.GarviraApiService as DragonstoneClient
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.getStackTraceString
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.EvenfallEvent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import org.json.JSONObject
import com.amplitude.api.AmplitudeClient
import com.amplitude.api.Identify
import java.util.Locale

public class AnalyticsTracker(
  context: Context,
  private val dragonstoneClient: DragonstoneClient?,
  private val trackingIdProvider: TrackingIdStore,
  public val amplitudeClient: AmplitudeClient?,
  private val onAnalyticsEvent: ((Action) -> Unit)? = null,
  public var isDisabled: Boolean = false,
) {
  public var userId: String? = null
    public set(value) {
      // Amplitude is called only when the id actually changes, so assigning the same value again
      // makes no call.
      if (field != value) {
        field = value
        amplitudeClient?.setUserId(value)
      }
    }

  private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  // Start times of running metrics, keyed by event name
  private val startTimes = mutableMapOf<String, Long>()
  private val applicationId = context.packageName ?: "unknown"
  @SuppressLint("HardwareIds")
  private val device = EvenfallEvent.Device(
    deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown",
    deviceModel = "${Build.MANUFACTURER ?: Build.BRAND ?: "???"} ${Build.MODEL ?: "???"}",
  )
  /**
   * The Elvis applies to the whole try expression, so both a thrown error and a null name end up
   * as "unknown".
   */
  private val installer = try {
    context.packageManager.getInstallerPackageName(context.packageName)
  } catch (e: Throwable) {
    Timber.e(e, "Failed to retrieve installer package name")
    null
  } ?: "unknown"
  private val mobileOperator = try {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    telephonyManager.getNetworkOperatorName()
  } catch (e: Throwable) {
    Timber.e(e, "Failed to retrieve mobile operator name")
    null
  } ?: "unknown"
  // Version of the installed system WebView
  private val chromiumEngineVersion = try {
    val packageInfo: PackageInfo? = context.packageManager.getPackageInfo("com.google.android.webview", 0)
    // longVersionCode exists only from API 28 (P), so older releases fall back to the int
    // versionCode.
    val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo?.longVersionCode else packageInfo?.versionCode
    "${packageInfo?.versionName} ($version)"
  } catch (e: PackageManager.NameNotFoundException) {
    "unknown"
  }

  public var username: String? = null
    public set(value) {
      if (field != value) {
        field = value
        // A null username removes the property in Amplitude instead of setting it.
        amplitudeClient?.identify(if (value == null) Identify().unset("username") else Identify().set("username", value))
      }
    }

  /**
   * Called once per event, so the network fields describe the moment of sending; any exception
   * still gives networkType UNKNOWN plus the error text.
   */
  private fun getNetworkDetails(): Map<String, String> = buildMap {
    try {
      val activeNetwork = connectivityManager.activeNetworkInfo
      if (activeNetwork == null) {
        put("networkType", "NONE")
      } else {
        put("networkType", activeNetwork.typeName)
        // The subtype is recorded only for mobile networks.
        if (activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
          put("networkSubtype", activeNetwork.subtypeName)
        }
        put("networkState", activeNetwork.state.toString())
        put("networkRoaming", activeNetwork.isRoaming.toString())
      }
    } catch (e: Throwable) {
      put("networkType", "UNKNOWN")
      put("networkError", e.toString())
    }
  }

  // Only delivery failures are logged; responses are ignored
  private val callback = object : Callback<Void> {
    override fun onResponse(call: Call<Void>, response: Response<Void>) {}
    override fun onFailure(call: Call<Void>, t: Throwable) {
      Timber.e(t, "Failed to post event to Evenfall!")
    }
  }

  private fun sendEvent(
    type: EvenfallEvent.Type,
    eventName: String,
    timestamp: EpochTimestamp,
    exception: Throwable?,
    metrics: Map<String, Number>?,
    metadata: Map<String, String?>?,
  ) {
    // With no client, nothing goes to Evenfall, but track still reaches Amplitude and the
    // listener.
    val dragonstoneClient = dragonstoneClient ?: return
    val app = EvenfallEvent.App(
      platform = "android",
      token = AppConfig.apiKeyValue,
    )
    val trackingId = trackingIdProvider.trackingId
    // Caller metadata is added first, so the fixed keys put after it, such as applicationId or
    // username, replace caller entries that use the same names.
    val eventMetadata = mutableMapOf<String, String>().apply {
      metadata?.let { filterNonNullValues(it)?.let { putAll(it) } }
      put("applicationId", applicationId)
      put("installer", installer)
      put("androidVersion", Build.VERSION.RELEASE ?: "unknown")
      putAll(getNetworkDetails())
      put("language", Locale.getDefault().toString())
      put("mobileOperator", mobileOperator)
      put("chromiumEngineVersion", chromiumEngineVersion)
      exception?.let {
        put("exception", getStackTraceString(it))
      }
      put("username", username ?: "<anonymous>")
    }
    val event = EvenfallEvent(
      app = app,
      device = device,
      time = timestamp,
      trackingId = trackingId,
      type = type,
      name = eventName,
      metadata = eventMetadata,
      metrics = metrics.orEmpty(),
    )
    // enqueue runs the request asynchronously, so sendEvent returns before delivery.
    dragonstoneClient.postEvenfallEvent(event).enqueue(callback)
  }

  public fun track(
    event: Action,
    timestamp: EpochTimestamp = EpochTimestamp.now,
  ) {
    // While disabled, nothing reaches Evenfall, Amplitude or the listener.
    if (isDisabled) return
    Timber.d("${event.resolveName()} ${event.metadata ?: ""}")
    // Evenfall gets metadata values flattened to strings by stringifyValue, while Amplitude gets
    // the original map as a JSONObject.
    sendEvent(
      type = EvenfallEvent.Type.ANALYTICS,
      eventName = event.resolveName(),
      timestamp = timestamp,
      exception = null,
      metrics = null,
      metadata = event.metadata?.mapValues { stringifyValue(it.value) },
    )
    amplitudeClient?.logEvent(
      event.resolveName(),
      event.metadata?.let { JSONObject(it) },
      null,
      timestamp.milliseconds,
      false,
    )
    // The listener runs last, after both sends have been started.
    onAnalyticsEvent?.invoke(event)
  }

  public fun logEvent(
    eventName: String,
    metadata: Map<String, Any?>? = null,
    timestamp: EpochTimestamp = EpochTimestamp.now,
  ) {
    // A plain name and metadata are wrapped as a MetadataAction so that they take the same path as
    // any other action.
    track(
      event = Action.MetadataAction(
        name = eventName,
        metadata = metadata,
      ),
      timestamp = timestamp,
    )
  }

  /**
   * Once the start is removed, a later endTimer for this name finds nothing and returns -1.
   */
  public fun discardTimer(eventName: String) {
    synchronized(startTimes) {
      startTimes.remove(eventName)
    }
  }

  public fun endTimer(
    eventName: String,
    endTime: Long = SystemClock.uptimeMillis(),
    metadata: Map<String, String?>? = null,
    additionalMetrics: Map<String, Number>? = null,
    timestamp: EpochTimestamp = EpochTimestamp.now,
    silent: Boolean = false,
  ): Long {
    // Removing the start under the lock pairs each start with at most one end; a second end, or an
    // end with no start, returns -1 from endTimer and sends nothing.
    val startTime = synchronized(startTimes) {
      startTimes.remove(eventName)
    } ?: run {
      if (!silent) {
        Timber.w("No start time for ended metric $eventName!")
      }
      return -1L
    }
    // Example: a start at 1000 and an end at 1750 give 750. Because the pair is added last, it
    // replaces any duration key in additionalMetrics.
    val duration = endTime - startTime
    Timber.i("metric/$eventName: %s (%s, %s)", duration, additionalMetrics, metadata)
    sendEvent(
      type = EvenfallEvent.Type.ANALYTICS,
      eventName = eventName,
      timestamp = timestamp,
      exception = null,
      metrics = (additionalMetrics ?: emptyMap()) + ("duration" to duration),
      metadata = metadata,
    )
    return duration
  }

  public fun startTimer(
    eventName: String,
    startTime: Long = SystemClock.uptimeMillis(),
  ) {
    synchronized(startTimes) {
      // A second start for the same name overwrites the first, so the duration counts from the
      // latest start.
      startTimes.put(eventName, startTime)
    }
  }

  public fun logError(
    eventName: String,
    exception: Throwable? = null,
    metrics: Map<String, Number>? = null,
    metadata: Map<String, String?>? = null,
    timestamp: EpochTimestamp = EpochTimestamp.now,
  ) {
    log(LogLevel.ERROR, eventName, exception, metrics, metadata, timestamp)
  }

  /**
   * Its params are passed on as metadata, with no metrics.
   */
  public fun reportError(msg: String, err: Throwable? = null, params: Map<String, String?>? = null) {
    logError(msg, err, metadata = params)
  }

  public fun logInfo(
    eventName: String,
    exception: Throwable? = null,
    metrics: Map<String, Number>? = null,
    metadata: Map<String, String?>? = null,
    timestamp: EpochTimestamp = EpochTimestamp.now,
  ) {
    log(LogLevel.INFO, eventName, exception, metrics, metadata, timestamp)
  }

  public fun log(
    logLevel: LogLevel,
    eventName: String,
    exception: Throwable? = null,
    metrics: Map<String, Number>? = null,
    metadata: Map<String, String?>? = null,
    timestamp: EpochTimestamp = EpochTimestamp.now,
  ) {
    if (isDisabled) return
    // The Timber message is prefixed with the Evenfall type so that local logs match what is sent.
    Timber.log(logLevel.timberPriority, exception, "${logLevel.evenfallType}/$eventName ${metadata ?: ""}")
    sendEvent(
      type = logLevel.evenfallType,
      eventName = eventName,
      timestamp = timestamp,
      exception = exception,
      metrics = metrics,
      metadata = metadata,
    )
  }

  public fun logWarning(
    eventName: String,
    exception: Throwable? = null,
    metrics: Map<String, Number>? = null,
    metadata: Map<String, String?>? = null,
    timestamp: EpochTimestamp = EpochTimestamp.now,
  ) {
    log(LogLevel.WARNING, eventName, exception, metrics, metadata, timestamp)
  }

  /**
   * Example: listOf(1, 2) becomes "1, 2" and true becomes "True"; null stays null.
   */
  private fun stringifyValue(value: Any?): String? {
    return when (value) {
      null -> null
      is String -> value
      is Iterable<*> -> value.joinToString(", ")
      is Array<*> -> value.joinToString(", ")
      is Boolean -> if (value) "True" else "False"
      else -> value.toString()
    }
  }

  /**
   * Each level pairs an Evenfall event type with the android.util.Log priority used for Timber.
   */
  public enum class LogLevel(public val evenfallType: EvenfallEvent.Type, public val timberPriority: Int) {
    ERROR(EvenfallEvent.Type.ERROR, Log.ERROR),
    WARNING(EvenfallEvent.Type.WARNING, Log.WARN),
    INFO(EvenfallEvent.Type.INFO, Log.INFO),
  }

  public fun setUserProperty(userProperty: UserProperty, value: String?) {
    // As with username, a null value removes the property in Amplitude.
    amplitudeClient?.identify(if (value == null) Identify().unset(userProperty.amplitudeName) else Identify().set(userProperty.amplitudeName, value))
  }

  /**
   * amplitudeName is the user property key sent to Amplitude.
   */
  public enum class UserProperty(public val amplitudeName: String) {
    ACCOUNT_TYPE("account_type"),
    FORM_FACTOR("form_factor"),
    THEME("theme"),
  }
}
