/*
 * Binds the views of the course app bar layout to typed, non-null fields. inflate builds the
 * layout and passes it to bind. bind looks up every required view below the root in a fixed order
 * and only then constructs the binding. The first view not found ends the lookups and is reported
 * by resource name in a NullPointerException. The root must be a CoordinatorLayout and is reached
 * through getRoot. A binding exists only when all fifteen views were found, so callers can use
 * every field without null checks.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Holds the views of app_bar_screen: the collapsing course header, its toolbar and the tabs.
 */
public final class AppBarScreenBinding implements ViewBinding {
    /**
     * This is the inflated or given root, kept private. getRoot exposes it and narrows
     * ViewBinding's View return type to CoordinatorLayout.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final MaterialButton actionButton;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final ImageButton changeCover;

    @NonNull
    public final ImageButton changePhoto;

    @NonNull
    public final TextView countText;

    @NonNull
    public final ImageView courseCover;

    @NonNull
    public final ShimmerFrameLayout courseCoverShimmer;

    @NonNull
    public final TextView courseHasBeenArchivedAlert;

    @NonNull
    public final CircleImageView courseImage;

    @NonNull
    public final ShimmerFrameLayout courseImageShimmer;

    @NonNull
    public final ShimmerFrameLayout courseNameShimmer;

    @NonNull
    public final TextView footerText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TabLayout tabs;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Private, so the only way to get an instance is bind, which passes each argument only after
     * its lookup returned non-null.
     */
    private AppBarScreenBinding(@NonNull CoordinatorLayout rootView,
            @NonNull MaterialButton actionButton, @NonNull AppBarLayout appBar,
            @NonNull ImageButton changeCover, @NonNull ImageButton changePhoto,
            @NonNull TextView countText, @NonNull ImageView courseCover,
            @NonNull ShimmerFrameLayout courseCoverShimmer,
            @NonNull TextView courseHasBeenArchivedAlert, @NonNull CircleImageView courseImage,
            @NonNull ShimmerFrameLayout courseImageShimmer,
            @NonNull ShimmerFrameLayout courseNameShimmer, @NonNull TextView footerText,
            @NonNull TextView subtitleText, @NonNull TabLayout tabs, @NonNull Toolbar toolbar) {
        // Stores each view as given. No field is checked here, because bind has already checked
        // all of them.
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.appBar = appBar;
        this.changeCover = changeCover;
        this.changePhoto = changePhoto;
        this.countText = countText;
        this.courseCover = courseCover;
        this.courseCoverShimmer = courseCoverShimmer;
        this.courseHasBeenArchivedAlert = courseHasBeenArchivedAlert;
        this.courseImage = courseImage;
        this.courseImageShimmer = courseImageShimmer;
        this.courseNameShimmer = courseNameShimmer;
        this.footerText = footerText;
        this.subtitleText = subtitleText;
        this.tabs = tabs;
        this.toolbar = toolbar;
    }

    /**
     * Always returns the root passed to the constructor, which is never null.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates app_bar_screen and binds it; parent must be non-null when attachToParent is true.
     */
    @NonNull
    public static AppBarScreenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the inflater give the root layout params of the parent's type.
        // Passing false keeps the root detached, so inflate returns the layout's own root rather
        // than parent.
        View root = inflater.inflate(R.layout.app_bar_screen, parent, false);
        if (attachToParent) {
            // Adds the root as parent's last child, using the layout params made during inflation.
            parent.addView(root);
        }
        // The fresh root goes through the same checks as any view handed to bind directly.
        return bind(root);
    }

    /**
     * rootView must be a CoordinatorLayout; the first view missing from it is named in the exception.
     */
    @NonNull
    public static AppBarScreenBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        // The labelled block lets any missing view jump past the constructor call to the error
        // code below with a single break.
        missingId: {
            // Lookups follow field order. If both actionButton and tabs were missing, only
            // actionButton would be named.
            id = R.id.actionButton;
            // findChildViewById searches the views below rootView, not rootView itself, and
            // returns null when none has the id. A view with that id but of another class fails
            // this assignment with ClassCastException.
            MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.appBar;
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.changeCover;
            ImageButton changeCover = ViewBindings.findChildViewById(rootView, id);
            if (changeCover == null) {
                break missingId;
            }

            id = R.id.changePhoto;
            ImageButton changePhoto = ViewBindings.findChildViewById(rootView, id);
            if (changePhoto == null) {
                break missingId;
            }

            id = R.id.countText;
            TextView countText = ViewBindings.findChildViewById(rootView, id);
            if (countText == null) {
                break missingId;
            }

            id = R.id.courseCover;
            ImageView courseCover = ViewBindings.findChildViewById(rootView, id);
            if (courseCover == null) {
                break missingId;
            }

            id = R.id.courseCoverShimmer;
            ShimmerFrameLayout courseCoverShimmer = ViewBindings.findChildViewById(rootView, id);
            if (courseCoverShimmer == null) {
                break missingId;
            }

            id = R.id.courseHasBeenArchivedAlert;
            TextView courseHasBeenArchivedAlert = ViewBindings.findChildViewById(rootView, id);
            if (courseHasBeenArchivedAlert == null) {
                break missingId;
            }

            id = R.id.courseImage;
            CircleImageView courseImage = ViewBindings.findChildViewById(rootView, id);
            if (courseImage == null) {
                break missingId;
            }

            id = R.id.courseImageShimmer;
            ShimmerFrameLayout courseImageShimmer = ViewBindings.findChildViewById(rootView, id);
            if (courseImageShimmer == null) {
                break missingId;
            }

            id = R.id.courseNameShimmer;
            ShimmerFrameLayout courseNameShimmer = ViewBindings.findChildViewById(rootView, id);
            if (courseNameShimmer == null) {
                break missingId;
            }

            id = R.id.footerText;
            TextView footerText = ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) {
                break missingId;
            }

            id = R.id.subtitleText;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.tabs;
            TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            // toolbar is the last lookup, so reaching the constructor means all fifteen ids were
            // found.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The root is cast only here, after all the lookups. A root of the wrong type that has
            // every id present therefore throws ClassCastException rather than the missing-view
            // error.
            return new AppBarScreenBinding((CoordinatorLayout) rootView, actionButton, appBar,
                    changeCover, changePhoto, countText, courseCover, courseCoverShimmer,
                    courseHasBeenArchivedAlert, courseImage, courseImageShimmer, courseNameShimmer,
                    footerText, subtitleText, tabs, toolbar);
        }
        // Reached only through a break, so id names the view whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        // getResourceName gives the package:type/entry form, so a missing tabs view is reported
        // with a name ending in id/tabs.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
