/*
 * Binds the stats panel: a LinearLayout root with a label, three StatsView counters, two texts and
 * three buttons. Only bind is offered, so the panel view must already exist when it is called.
 * bind looks up all nine views below the root in field order and throws a NullPointerException
 * naming the first missing one, so a binding never holds a null view.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

import com.garvira.android.ui.base.views.StatsView;
import com.google.android.material.button.MaterialButton;

/**
 * Holds the views of stats_panel: the label, three stats with their texts and the three buttons.
 */
public final class StatsPanelBinding implements ViewBinding {
    /**
     * Returned by getRoot as a LinearLayout. The bound views are its descendants, not the root
     * itself.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton actionButton;

    @NonNull
    public final MaterialButton backButton;

    @NonNull
    public final StatsView firstStats;

    @NonNull
    public final TextView firstText;

    @NonNull
    public final TextView label;

    @NonNull
    public final MaterialButton secondButton;

    @NonNull
    public final StatsView secondStats;

    @NonNull
    public final TextView secondText;

    @NonNull
    public final StatsView thirdStats;

    /**
     * Private, so every instance comes from bind with all nine views found.
     */
    private StatsPanelBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton actionButton,
            @NonNull MaterialButton backButton, @NonNull StatsView firstStats,
            @NonNull TextView firstText, @NonNull TextView label,
            @NonNull MaterialButton secondButton, @NonNull StatsView secondStats,
            @NonNull TextView secondText, @NonNull StatsView thirdStats) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.backButton = backButton;
        this.firstStats = firstStats;
        this.firstText = firstText;
        this.label = label;
        this.secondButton = secondButton;
        this.secondStats = secondStats;
        this.secondText = secondText;
        this.thirdStats = thirdStats;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * rootView must be a LinearLayout; the first view missing from it is named in the exception.
     */
    @NonNull
    public static StatsPanelBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        missingId: {
            // actionButton comes first; if it is missing, none of the other eight views are looked
            // up.
            id = R.id.actionButton;
            MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.backButton;
            MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.firstStats;
            // A view with this id that is not a StatsView fails this assignment with
            // ClassCastException, not with the missing-view error.
            StatsView firstStats = ViewBindings.findChildViewById(rootView, id);
            if (firstStats == null) {
                break missingId;
            }

            id = R.id.firstText;
            TextView firstText = ViewBindings.findChildViewById(rootView, id);
            if (firstText == null) {
                break missingId;
            }

            id = R.id.label;
            // label is checked after firstText and before secondButton, whatever its place on
            // screen.
            TextView label = ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            id = R.id.secondButton;
            MaterialButton secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            id = R.id.secondStats;
            StatsView secondStats = ViewBindings.findChildViewById(rootView, id);
            if (secondStats == null) {
                break missingId;
            }

            id = R.id.secondText;
            TextView secondText = ViewBindings.findChildViewById(rootView, id);
            if (secondText == null) {
                break missingId;
            }

            // thirdStats is the last of nine lookups; once it is found, the panel is complete.
            id = R.id.thirdStats;
            StatsView thirdStats = ViewBindings.findChildViewById(rootView, id);
            if (thirdStats == null) {
                break missingId;
            }

            // The root cast runs after all the lookups, so a wrong root type surfaces only when
            // every view was found.
            return new StatsPanelBinding((LinearLayout) rootView, actionButton, backButton,
                    firstStats, firstText, label, secondButton, secondStats, secondText,
                    thirdStats);
        }
        // Reached only through a break, so id names the view whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        // getResourceName turns the failed id into a readable name for the message, such as one
        // ending in id/secondText.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
