/*
 * Persists the app state across launches and keeps parts of it in shared preferences and JSON
 * files. initState builds the starting AppState from a cached JSON file, shared preferences and
 * two ping archive files. bind subscribes to the store, remembers each state in currentState and
 * writes only the fields that changed through syncPreferences. saveState writes the whole pruned
 * state to the cache file on demand, and the middleware deletes that cache when auth changes. File
 * and JSON failures are reported through eventReporter and swallowed, so callers always get a
 * state back, using defaults where reading failed.
 */
package app.core

import android.annotation.SuppressLint
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.DeviceServiceHolderAlt
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.getEmojiList
import com.garvira.android.extensions.getStringList
import com.garvira.android.extensions.putEmojiList
import com.garvira.android.extensions.putJson
import com.garvira.android.extensions.putStringList
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PreferencesState
import com.garvira.android.models.AudioPing
import com.garvira.android.models.ReaderPing
import com.garvira.android.models.ReadingContext
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.annotations.Expose
import app.core.Logger
import org.rekotlin.Action
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object StatePersistence : AppComponent {
    /**
     * Last state delivered by the store listener in bind, and the only state saveState can write;
     * it stays null until that listener first runs.
     */
    private var currentState: AppState? = null

    /**
     * Kept in the cache directory, so the system may remove it at any time; loadCachedState then
     * falls back to the initial state.
     */
    private fun cachedStateFile(): File =
        File(getAppContext().cacheDir, "appState")

    /**
     * Lives under a subdirectory of filesDir; saveReaderPings creates the parent directory before
     * writing.
     */
    private fun readerPingsFile(): File =
        File(getAppContext().filesDir, "reader/pings2")

    private fun audioPingsFile(): File =
        File(getAppContext().filesDir, "audio/pings2")

    /**
     * Curried store middleware that ignores dispatch and getState; its file side effects run
     * before next, so reducers only see SetAuth or Logout after the cache has been deleted.
     */
    val middleware: (dispatch: (Action) -> Unit, getState: () -> AppState) -> (next: (Action) -> Unit) -> (action: Action) -> Unit =
        { _, _ ->
            { next ->
                { action ->
                    if (action is AuthActions.SetAuth) {
                        // A SetAuth whose result is null passes through without touching the
                        // cache.
                        if (action.result != null) {
                            clearCachedState()
                        }
                    } else if (action is AuthActions.Logout) {
                        clearCachedState()

                        try {
                            // deleteRecursively removes the path whether it is a file or a
                            // directory, and only reader pings are removed here, not audio pings.
                            readerPingsFile().deleteRecursively()
                        } catch (t: Throwable) {
                            // A missing file is not reported; any other failure is logged and the
                            // action still continues.
                            if (t !is FileNotFoundException) {
                                eventReporter.logError("reader pings delete error", t)
                            }
                        }
                    }

                    // Reached for every action, including after a failed delete, so the middleware
                    // never blocks dispatch.
                    next(action)
                }
            }
        }

    /**
     * A missing file or any parse failure yields buildInitialState(); on failure the timer is
     * discarded, the error is logged and the bad file is left in place.
     */
    private fun loadCachedState(file: File, buildInitialState: () -> AppState): AppState {
        if (!file.isFile) {
            Logger.info("No cached state at $file; using default app state")
            return buildInitialState()
        }

        eventReporter.startTimer("load cached state")

        return try {
            val state = JsonReader(InputStreamReader(BufferedInputStream(FileInputStream(file)), "UTF-8"))
                .use { buildGson().fromJson<AppState>(it, AppState::class.java) }

            // The size metric falls back to -1 if reading the length throws.
            eventReporter.endTimer("load cached state", additionalMetrics = mapOf("size" to try { file.length() } catch (t: Throwable) { -1L }))

            state
        } catch (t: Throwable) {
            eventReporter.discardTimer("load cached state")
            eventReporter.logError("cached state load failure", t)
            buildInitialState()
        }
    }

    /**
     * Only state.pruned is written. The JSON goes to a temp file in the same directory first, so a
     * failed write never truncates the existing cache. On error the temp file is removed and the
     * exception is rethrown to the outer catch, which logs it.
     */
    private fun saveCachedState(state: AppState, file: File) {
        eventReporter.startTimer("save cached state")

        try {
            file.parentFile?.mkdirs()

            buildGson().let { gson ->
                val tmp = File.createTempFile("cached-state", ".tmp", file.parentFile)

                try {
                    OutputStreamWriter(BufferedOutputStream(FileOutputStream(tmp)), "UTF-8")
                        .use { gson.toJson(state.pruned, it) }

                    // The old file is removed first so the temp file can be renamed into its
                    // place.
                    file.delete()
                    tmp.renameTo(file)
                } catch (t: Throwable) {
                    tmp.delete()
                    throw t
                }
            }

            eventReporter.endTimer("save cached state", additionalMetrics = mapOf("size" to try { file.length() } catch (t: Throwable) { -1L }))
        } catch (t: Throwable) {
            eventReporter.discardTimer("save cached state")
            eventReporter.logError("cached state save failure", t)
        }
    }

    /**
     * Called by the middleware on login and logout; errors are logged rather than thrown, so auth
     * actions still reach the reducers.
     */
    fun clearCachedState() {
        Logger.info("Deleting cached state file at ${cachedStateFile()}")

        try {
            if (cachedStateFile().exists()) {
                cachedStateFile().delete()
            }
        } catch (t: Throwable) {
            eventReporter.logError("cached state clear failure", t)
        }
    }

    /**
     * Runs once from bind before subscribing; any exception is logged and does not stop binding.
     */
    private fun migrateReaderPings() {
        try {
            val newFile = File(getAppContext().filesDir, "reader/pings2")
            val oldFile = File(getAppContext().filesDir, "reader/pings2")

            if (!newFile.exists() && oldFile.isFile) {
                oldFile.delete()
            }
        } catch (e: Exception) {
            eventReporter.logError("reader pings migration error", e)
        }
    }

    /**
     * If the path is not a regular file (missing, or a directory), whatever is there is removed
     * and an empty map is returned; unreadable JSON also yields an empty map.
     */
    private fun loadReaderPings(): Map<String, ReaderPing> {
        return try {
            val f = readerPingsFile()

            if (!f.isFile) {
                f.deleteRecursively()
                emptyMap()
            } else {
                InputStreamReader(BufferedInputStream(FileInputStream(f)), "UTF-8")
                    .use { buildGson().fromJson<Map<String, ReaderPing>>(it, ReaderPingMapType().type) }
            }
        } catch (e: Exception) {
            eventReporter.logError("reader pings load error", e)
            emptyMap()
        }
    }

    /**
     * Called from syncPreferences only when the archived reader pings changed, and never in test
     * builds. It uses the same temp-file-then-rename steps as saveCachedState.
     */
    private fun saveReaderPings(pings: Map<String, ReaderPing>) {
        var tmp: File? = null

        try {
            readerPingsFile().parentFile?.mkdirs()

            tmp = File.createTempFile("pings", ".tmp", readerPingsFile().parentFile)

            OutputStreamWriter(BufferedOutputStream(FileOutputStream(tmp)), "UTF-8")
                .use { buildGson().toJson(pings, it) }

            if (readerPingsFile().isFile) {
                readerPingsFile().delete()
            }

            tmp.renameTo(readerPingsFile())
        } catch (e: Exception) {
            eventReporter.logError("reader pings save error", e)

            // Cleanup has its own try so a failing delete cannot escape after the original error
            // was logged.
            try {
                tmp?.delete()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Same rules as loadReaderPings: a non-file path or bad JSON gives an empty map.
     */
    private fun loadAudioPings(): Map<String, AudioPing> {
        return try {
            val f = audioPingsFile()

            if (!f.isFile) {
                f.deleteRecursively()
                emptyMap()
            } else {
                InputStreamReader(BufferedInputStream(FileInputStream(f)), "UTF-8")
                    .use { buildGson().fromJson<Map<String, AudioPing>>(it, AudioPingMapType().type) }
            }
        } catch (e: Exception) {
            eventReporter.logError("audio pings load error", e)
            emptyMap()
        }
    }

    /**
     * Mirrors saveReaderPings for the audio archive and is called under the same test-build and
     * changed-map conditions.
     */
    private fun saveAudioPings(pings: Map<String, AudioPing>) {
        var tmp: File? = null

        try {
            audioPingsFile().parentFile?.mkdirs()

            tmp = File.createTempFile("pings", ".tmp", audioPingsFile().parentFile)

            OutputStreamWriter(BufferedOutputStream(FileOutputStream(tmp)), "UTF-8")
                .use { buildGson().toJson(pings, it) }

            if (audioPingsFile().isFile) {
                audioPingsFile().delete()
            }

            tmp.renameTo(audioPingsFile())
        } catch (e: Exception) {
            eventReporter.logError("audio pings save error", e)

            try {
                tmp?.delete()
            } catch (e: Exception) {
            }
        }
    }

    @Suppress("DEPRECATION")
    fun initState(buildInitialState: () -> AppState): AppState {
        var state = if (AppConfig.isTestBuild) {
            buildInitialState()
        } else {
            loadCachedState(cachedStateFile(), buildInitialState)
        }

        val context = MainApplication.getInstance()
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        var userId = defaultPrefs.getString("user_id", null)
        var accessToken = defaultPrefs.getString("auth_token", null)

        // If either key is missing, both values are re-read from the legacy file, replacing any
        // value found in default prefs. They are copied over and removed there only when both
        // exist.
        if (userId == null || accessToken == null) {
            // migrate existing shared prefs to default prefs
            val oldPrefs = context.getSharedPreferences("garviraPref", MODE_PRIVATE)

            userId = oldPrefs.getString("localId", null)
            accessToken = oldPrefs.getString("accessToken", null)

            if (userId != null && accessToken != null) {
                defaultPrefs
                    .edit()
                    .putString("user_id", userId)
                    .putString("auth_token", accessToken)
                    .apply()

                oldPrefs
                    .edit()
                    .remove("localId")
                    .remove("accessToken")
                    .apply()
            }
        }

        if (userId != null && accessToken != null) {
            // Auth is overwritten only when both values are present; otherwise the auth from the
            // cached state is kept.
            state = state.copy(auth = state.auth.copy(token = accessToken, userId = userId))
        }

        // Missing or unparsable JSON falls back to the preferences already in the base state; a
        // parse error is reported with the type name.
        val preferences = defaultPrefs
            .getString("preferences_state", null)
            ?.let {
                try {
                    Gson().fromJson(it, PreferencesState::class.java)
                } catch(t: Throwable) {
                    DeviceServiceHolderAlt(null).service.logError("shared prefs json failure", t, metadata = mapOf("type" to (PreferencesState::class.simpleName ?: "???")))
                    null
                }
            } ?: state.preferences

        val pings: Map<String, ReaderPing> = if (AppConfig.isTestBuild) {
            emptyMap()
        } else {
            loadReaderPings()
        }

        // Unlike the other fields, this one does not fall back to the cached value: a missing key,
        // bad JSON or ReadingContext.Unknown all give null.
        val readingContext = defaultPrefs
            .getString("reader.reading_context", null)
            ?.let {
                try {
                    Gson().fromJson(it, ReadingContext::class.java)
                } catch (t: Throwable) {
                    DeviceServiceHolderAlt(null).service.logError("shared prefs json failure", t, metadata = mapOf("type" to (ReadingContext::class.simpleName ?: "???")))
                    null
                }
            }
            ?.takeIf { it != ReadingContext.Unknown }

        // Reader settings are read with the "reader.settings." prefix, the same prefix
        // syncPreferences uses when saving them, so the two must change together.
        val readerState = state.reader.copy(
                archivedPings = pings,
                settings = ReaderSettings.load(defaultPrefs, "reader.settings."),
                search = state.reader.search.copy(
                        recentQueries = defaultPrefs.getStringList("reader.search_queries", state.reader.search.recentQueries)
                ),
                readingContext = readingContext
        )

        val searchState = state.search.copy(
                recentQueries = defaultPrefs.getStringList("search_queries", state.search.recentQueries)
        )

        val reactionsState = state.reactions.copy(
                recentEmojis = defaultPrefs.getEmojiList("recent_emojis_v2", state.reactions.recentEmojis)
        )

        val user = state.users.copy(
                showPurchaseLegalRetraction = defaultPrefs.getBoolean("purchase.show_legal_retraction",
                        state.users.showPurchaseLegalRetraction)
        )

        // getLong returns 0 for a missing key, so a value that syncPreferences removed because it
        // was null comes back as 0, not null.
        val ui = state.ui.copy(
                latestDailyGoalSuccess = defaultPrefs.getLong("latest_daily_goal_success_displayed", 0),
                yesterdayDailyGoalSuccess = defaultPrefs.getLong("yesterday_daily_goal_success_displayed", 0)
        )

        // downloadOnlyOnWify comes only from prefs and defaults to false, ignoring the cached
        // state's value.
        val playerState = state.audioBookPlayer.copy(
                archivedPings = if (AppConfig.isTestBuild) emptyMap() else loadAudioPings(),
                downloadOnlyOnWify = defaultPrefs.getBoolean("download_wifi", false)
        )

        return state.copy(
                preferences = preferences,
                reader = readerState,
                search = searchState,
                reactions = reactionsState,
                users = user,
                ui = ui,
                audioBookPlayer = playerState
        )
    }

    /**
     * Must run before saveState can write anything, because only this listener fills currentState.
     */
    fun bind(owner: LifecycleOwner) {
        migrateReaderPings()

        store.connect(owner, { it }) { state, old ->
            currentState = state

            // When old is null nothing is written, so only changes after the first delivered state
            // reach shared preferences and the ping files.
            if (old != null) {
                // save non-persisted data in shared prefs

                syncPreferences(old, state)
            }
        }
    }

    /**
     * Does nothing in test builds, or before bind has delivered a state.
     */
    fun saveState() {
        if (AppConfig.isTestBuild) {
            return
        }

        currentState?.let { state ->
            saveCachedState(state, cachedStateFile())
        }
    }

    @SuppressLint("CommitPrefEdits")
    private fun syncPreferences(old: AppState, state: AppState) {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(
            MainApplication.getInstance()
        )

        var editor: SharedPreferences.Editor? = null
        // The editor is created on first use, so a state change touching no preference field opens
        // no editor and skips apply.
        fun edit() = editor ?: defaultPrefs.edit().also { editor = it }

        if (state.auth.token != old.auth.token) {
            edit().putString("auth_token", state.auth.token)
        }

        if (state.auth.userId != old.auth.userId) {
            edit().putString("user_id", state.auth.userId)
        }

        if (state.preferences != old.preferences) {
            edit().putJson("preferences_state", state.preferences)
        }

        if (!AppConfig.isTestBuild && state.reader.archivedPings != old.reader.archivedPings) {
            saveReaderPings(state.reader.archivedPings)
        }

        if (state.reader.readingContext != old.reader.readingContext) {
            edit().putJson("reader.reading_context", state.reader.readingContext)
        }

        if (state.reader.search.recentQueries != old.reader.search.recentQueries) {
            edit().putStringList("reader.search_queries", state.reader.search.recentQueries)
        }

        if (state.search.recentQueries != old.search.recentQueries) {
            edit().putStringList("search_queries", state.search.recentQueries)
        }

        if (state.reactions.recentEmojis != old.reactions.recentEmojis) {
            edit().putEmojiList("recent_emojis_v2", state.reactions.recentEmojis)
        }

        if (state.reader.settings != old.reader.settings) {
            state.reader.settings.save(edit(), "reader.settings.")
        }

        if (state.users.showPurchaseLegalRetraction != old.users.showPurchaseLegalRetraction) {
            edit().putBoolean(
                "purchase.show_legal_retraction",
                state.users.showPurchaseLegalRetraction
            )
        }

        if (state.ui.latestDailyGoalSuccess != old.ui.latestDailyGoalSuccess) {
            // A null value removes the key, which initState then reads back as 0.
            if (state.ui.latestDailyGoalSuccess != null) {
                edit().putLong(
                    "latest_daily_goal_success_displayed",
                    state.ui.latestDailyGoalSuccess
                )
            } else {
                edit().remove("latest_daily_goal_success_displayed")
            }
        }

        if (state.ui.yesterdayDailyGoalSuccess != old.ui.yesterdayDailyGoalSuccess) {
            if (state.ui.yesterdayDailyGoalSuccess != null) {
                edit().putLong(
                    "yesterday_daily_goal_success_displayed",
                    state.ui.yesterdayDailyGoalSuccess
                )
            } else {
                edit().remove("yesterday_daily_goal_success_displayed")
            }
        }

        if (state.audioBookPlayer.downloadOnlyOnWify != old.audioBookPlayer.downloadOnlyOnWify) {
            edit().putBoolean("download_wifi", state.audioBookPlayer.downloadOnlyOnWify)
        }

        if (!AppConfig.isTestBuild && state.audioBookPlayer.archivedPings != old.audioBookPlayer.archivedPings) {
            saveAudioPings(state.audioBookPlayer.archivedPings)
        }

        // A single apply commits every queued change together; the null-safe call skips it when
        // nothing changed.
        editor?.apply()
    }

    private class ReaderPingMapType: TypeToken<Map<String, ReaderPing>>()
    private class AudioPingMapType: TypeToken<Map<String, AudioPing>>()

    /**
     * Creates a new Gson on each call. serializeNulls writes null fields explicitly, and
     * BatchResponseAdapterFactory is registered for every read and write of the cache and ping
     * files.
     */
    fun buildGson(): Gson {
        // skips classes and fields marked with the annotation
        val strategy = object : ExclusionStrategy {
            override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                return clazz?.getAnnotation(Expose::class.java) != null
            }

            override fun shouldSkipField(field: FieldAttributes?): Boolean {
                // A field is also skipped when its declared type carries the annotation, not only
                // when the field itself does.
                return field?.declaredClass?.getAnnotation(Expose::class.java) != null ||
                       field?.getAnnotation(Expose::class.java) != null
            }
        }

        return GsonBuilder()
            .setExclusionStrategies(strategy)
            .registerTypeAdapterFactory(BatchResponseAdapterFactory.createFactory())
            .serializeNulls()
            .create()
    }
}
