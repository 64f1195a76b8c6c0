/*
 * Connects the list_toolbar layout to typed references for its root ConstraintLayout and its fab,
 * list and toolbar children. inflate builds the view tree, attaches it to a parent if asked, and
 * hands the root to bind. bind looks up each child by id. It either returns a binding holding all
 * three or throws a NullPointerException naming the first id it could not find. The fields are
 * final, so a binding keeps the views found at bind time.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public final class ListToolbarBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ExtendedFloatingActionButton fab;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final Toolbar toolbar;

    private ListToolbarBinding(@NonNull ConstraintLayout rootView,
            @NonNull ExtendedFloatingActionButton fab, @NonNull RecyclerView list,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.fab = fab;
        this.list = list;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListToolbarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed here only so the root gets layout params that suit it; attaching is
        // done by hand below, so bind sees the same root either way. When attachToParent is true,
        // parent must be non-null because addView is called on it.
        View root = inflater.inflate(R.layout.list_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListToolbarBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        missingId: {
            id = R.id.fab;
            // Lookups run in the order fab, list, toolbar, and the first one that returns null
            // breaks out with id still set to it.
            ExtendedFloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root passed in is not a ConstraintLayout.
            return new ListToolbarBinding((ConstraintLayout) rootView, fab, list, toolbar);
        }
        // Reached only through a break; for a missing list, getResourceName gives a name of the
        // form package:id/list for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
