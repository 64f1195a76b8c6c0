/*
 * Binds the motion_cover layout. inflate builds the tree and passes its root to bind, which finds
 * the title, subtitle, two buttons, icon and cover progress bar by id. bind stores these views
 * together with the root in a MotionCoverBinding. Any failed lookup ends bind with a
 * NullPointerException naming that id, so a partly filled binding is never returned. A root that
 * is not a MotionLayout fails with ClassCastException inside bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

/**
 * Holds the views of motion_cover, whose root is a MotionLayout; motionRoot and rootView are the
 * same object.
 */
public final class MotionCoverBinding implements ViewBinding {
    @NonNull
    private final MotionLayout rootView;

    @NonNull
    public final MotionLayout motionRoot;

    @NonNull
    public final Button firstButton;

    @NonNull
    public final ImageView iconImage;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final Button secondButton;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView titleText;

    /**
     * Argument order follows bind(), with motionRoot between iconImage and progressBar; keep both
     * in step.
     */
    private MotionCoverBinding(@NonNull MotionLayout rootView, @NonNull TextView titleText,
            @NonNull TextView subtitleText, @NonNull Button firstButton,
            @NonNull ImageView iconImage, @NonNull MotionLayout motionRoot,
            @NonNull ProgressBar progressBar, @NonNull Button secondButton) {
        // Fields are assigned by name, so the order of these assignments does not have to match
        // the parameter list.
        this.rootView = rootView;
        this.motionRoot = motionRoot;
        this.firstButton = firstButton;
        this.iconImage = iconImage;
        this.titleText = titleText;
        this.progressBar = progressBar;
        this.secondButton = secondButton;
        this.subtitleText = subtitleText;
    }

    @Override
    @NonNull
    public MotionLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MotionCoverBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params for the new root; with attachToParent true it
        // must be non-null since addView is called on it, and bind then runs on the attached root.
        View root = inflater.inflate(R.layout.motion_cover, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MotionCoverBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        // The first missing id in this order is reported. motionRoot needs no lookup, so it can
        // never be the one reported.
        missingId: {
            id = R.id.title_text;
            // findChildViewById returns null when no matching view is found, which sends control
            // past the return to the throw below.
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.subtitle_text;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.first_button;
            Button firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = R.id.icon_image;
            ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
            if (iconImage == null) {
                break missingId;
            }

            // The root layout doubles as the cover view.
            MotionLayout motionRoot = (MotionLayout) rootView;

            // If the root is not a MotionLayout, the cast just above throws ClassCastException
            // once the first four lookups have passed, so a missing title, subtitle, first button
            // or icon is reported ahead of a wrong root type; the progress bar is found under
            // cover_progress_bar.
            id = R.id.cover_progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.second_button;
            Button secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            return new MotionCoverBinding((MotionLayout) rootView, titleText, subtitleText,
                    firstButton, iconImage, motionRoot, progressBar, secondButton);
        }
        // id still holds the first id whose lookup failed; if only second_button is absent, the
        // five earlier lookups succeed and the message names second_button.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
