/*
 * Binds the section_scroll layout. inflate builds the tree, attaches it if asked, and passes the
 * root to bind. bind finds the title, action button, divider, section, subtitle and scroll view by
 * id, in that order. If all six are found it wraps them with the root. Otherwise the first one
 * missing is named in a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

import com.garvira.android.components.SectionMedium;
import com.google.android.material.button.MaterialButton;

public final class SectionScrollBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton actionButton;

    /**
     * Typed as a plain View, so any view class under the divider id is accepted.
     */
    @NonNull
    public final View divider;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final SectionMedium section;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    /**
     * Parameters follow the lookup order in bind, and title and subtitle are both TextViews, so
     * swapping them in the call would still compile but exchange the two fields.
     */
    private SectionScrollBinding(@NonNull ConstraintLayout rootView, @NonNull TextView title,
            @NonNull MaterialButton actionButton, @NonNull View divider,
            @NonNull SectionMedium section, @NonNull TextView subtitle,
            @NonNull ScrollView scrollView) {
        this.rootView = rootView;
        this.title = title;
        this.actionButton = actionButton;
        this.divider = divider;
        this.section = section;
        this.subtitle = subtitle;
        this.scrollView = scrollView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SectionScrollBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only provides layout params for the new root; when attachToParent is true it
        // must be non-null because addView is called on it before bind.
        View root = inflater.inflate(R.layout.section_scroll, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SectionScrollBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        missingId: {
            id = R.id.title;
            // findChildViewById returns null when nothing matches, and the break then jumps past
            // the return with id still naming the view that was sought.
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.action_button;
            MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.divider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.section;
            SectionMedium section = ViewBindings.findChildViewById(rootView, id);
            if (section == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.scroll_view;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            // A root that is not a ConstraintLayout makes this cast throw ClassCastException, even
            // though all six lookups succeeded.
            return new SectionScrollBinding((ConstraintLayout) rootView, title, actionButton,
                    divider, section, subtitle, scrollView);
        }
        // Reached only through a break; if only scroll_view is missing, the five earlier lookups
        // pass and the message ends with its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
