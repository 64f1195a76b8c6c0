/*
 * Shows a dialog congratulating the user on reaching the daily reading goal. setupAlertDialog
 * builds it from the stats_panel layout, with buttons to share an image of the card, turn off
 * future congratulations, or go back. While the fragment is started, a store connection maps the
 * current user's reading statistics for today or yesterday into Props, and render writes them into
 * the date label, the streak text and three counters. The "is_from_yesterday" argument picks both
 * the statistics key and the date shown. binding lives from setupAlertDialog until onDestroyView,
 * and the connection lives from onStart until onStop.
 */
package com.garvira.android.flux.actions

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.garvira.android.extensions.layoutInflater
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.base.views.StatsView
import app.binding.StatsPanelBinding
import app.markup.StringFormatter
import com.garvira.android.R
import app.core.RichTextHelper
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

class DailyReadingProgramSuccessDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {

    /**
     * Snapshot handed to render; readingStatistics and longestReadingStreak are null when the user
     * or that day's entry is absent from state.
     */
    data class Props(
        val readingStatistics: ReadingStatistics?,
        val date: Date,
        val longestReadingStreak: Int?,
    )

    private var binding: StatsPanelBinding? = null
    private var connection: StoreConnection? = null

    /**
     * Draws the view into an RGB_565 bitmap at its current size, saves it as a JPEG at quality 90
     * under cache/daily_goal, and offers it through a share chooser as a FileProvider content URI;
     * failures inside the try are logged, not thrown.
     */
    private fun share(view: View) {
        val context = view.context

        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.RGB_565)
        view.draw(Canvas(bitmap))

        try {
            // The folder is created on demand, and createTempFile adds a unique part between
            // "card" and ".jpg", so a new share never overwrites an earlier file.
            val dirUri = File(context.cacheDir, "daily_goal")
            if (!dirUri.exists()) {
                dirUri.mkdirs()
            }

            val file = File.createTempFile("card", ".jpg", dirUri)
            FileOutputStream(file).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            }

            // getUriForFile throws when no provider with this authority covers the file, which
            // lands in the catch below.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file,
            )

            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the receiving app open the content URI.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                type = "image/jpeg"
            }
            activity?.startActivity(Intent.createChooser(sendIntent, "Share"))
            eventReporter.logEvent("Share Reading Goal")
        } catch (exception: Exception) {
            eventReporter.logError("daily goal success share failure", exception)
        }
    }

    /**
     * Returns the current time, or the same clock time one calendar day earlier when
     * "is_from_yesterday" is true; a missing bundle or key counts as false.
     */
    fun getDate(): Date {
        val isFromYesterday = arguments != null && arguments?.getBoolean(
            "is_from_yesterday",
        ) == true
        val calendar = Calendar.getInstance()
        if (isFromYesterday) {
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
        return calendar.time
    }

    /**
     * Uses the same flag as getDate, so the statistics lookup and the date shown refer to the same
     * day.
     */
    fun getStatisticsKey(): String {
        val isFromYesterday = arguments != null && arguments?.getBoolean(
            "is_from_yesterday",
        ) == true
        return if (isFromYesterday) {
            ReadingStatistics.getYesterdayKey()
        } else {
            ReadingStatistics.getTodayKey()
        }
    }

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        // Without a context the builder gets no custom view.
        val view = context?.layoutInflater?.inflate(R.layout.stats_panel, null) ?: return

        binding = StatsPanelBinding.bind(view)

        // Only the shareRoot part of the panel is captured, then the dialog closes.
        binding?.secondButton?.setOnClickListener {
            share(view.findViewById(R.id.shareRoot))
            dismiss()
        }
        val options = resources.getStringArray(R.array.quote_reading_success)
        // Picks one quote at random each time the dialog is set up.
        binding?.secondText?.text = options[options.indices.random()]
        binding?.actionButton?.setOnClickListener {
            eventReporter.logEvent("Disable Reading Goal Congratulations")
            // Turns off later congratulation dialogs by updating the preference in the store.
            store.dispatch(
                PreferencesActions.SetCanShowDailyGoalSuccessDialog(
                    canShow = false,
                ),
            )
            dismiss()
        }

        builder.setView(view)
    }

    override fun onDestroyView() {
        // Cleared here, so later render calls and click listeners reach nothing through the
        // null-safe binding calls.
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        eventReporter.logEvent("Reading Goal Achieved")
        val isFromYesterday = arguments != null && arguments?.getBoolean(
            "is_from_yesterday",
        ) == true
        // Records which day's success dialog was shown; for yesterday it uses now minus 86,400,000
        // ms.
        store.dispatch(
            if (isFromYesterday) {
                // One day (in milliseconds) before now.
                UIActions.YesterdayDailyGoalSuccessHasBeenDisplayed(
                    Date(System.currentTimeMillis() - 86400000L),
                )
            } else {
                UIActions.DailyGoalSuccessHasBeenDisplayed(Date())
            },
        )
        // mapStateToProps looks up the statistics map by the signed-in userId, then looks up that
        // day's entry by getStatisticsKey.
        connection = store.connect(
            owner = this,
            mapStateToProps = { state: AppState ->
                val uid = state.auth.userId
                val statistics = state.users.statistics[uid]?.readingStatistics
                val readingStatistics = statistics?.get(getStatisticsKey())
                Props(
                    readingStatistics,
                    getDate(),
                    readingStatistics?.longestReadingStreak,
                )
            },
            render = { props, _ ->
                binding?.label?.text = DateFormat
                    .getDateInstance(DateFormat.MEDIUM).format(props.date.time)

                binding?.backButton?.setOnClickListener { dismiss() }
                binding?.firstText?.let {
                    // A null streak is passed unchanged as the format argument; the result then
                    // goes through StringFormatter with a RichTextHelper.
                    val text = resources.getString(R.string.longest_reading_streak, props.longestReadingStreak)
                    val formatted = StringFormatter.format(
                        text,
                        RichTextHelper(requireContext()),
                    )
                    it.text = formatted
                }
                binding?.secondStats?.showCounterWithLabel(
                    props.readingStatistics?.reading?.sumOf { it.pagesRead },
                    R.string.pages_read,
                )

                binding?.thirdStats?.bind(
                    StatsView.Data(
                        counterText = getString(
                            R.string.reading_minutes,
                            props.readingStatistics?.reading?.sumOf {
                                // Adds up the seconds over all entries, divides by 60.0 and
                                // rounds, e.g. 90 + 45 = 135 s → 2.25 → 2 minutes; with no
                                // statistics the argument stays null.
                                it.readingTimeSeconds
                            }?.div(60.0)?.roundToInt(),
                        ),
                        labelTextResId = R.string.reading_time,
                    ),
                )

                binding?.firstStats?.showCounterWithLabel(
                    props.readingStatistics?.reading?.sumOf {
                        // Each entry counts annotations + highlights + reactions, e.g. 2 + 3 + 1 =
                        // 6, and these totals are summed over all entries.
                        it.annotations.plus(it.highlights).plus(it.reactions)
                    },
                    R.string.annotations,
                )
            },
        )
    }

    override fun onStop() {
        super.onStop()

        // Stops store updates; the field is set to null so the next onStart makes a fresh
        // connection.
        connection?.terminate()
        connection = null
    }

    override val cancelable = true
}
