/*
 * Binds the flow layout, whose ConstraintLayout root is also exposed as container. inflate creates
 * the layout and passes it to bind. bind finds the Flow helper below the root and throws a
 * NullPointerException with its resource name if it is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

/**
 * Holds the views of flow_layout: the Flow helper and its ConstraintLayout, which is the root.
 */
public final class FlowLayoutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The root under a second name; bind fills both fields from the same object.
     */
    @NonNull
    public final ConstraintLayout container;

    @NonNull
    public final Flow flow;

    private FlowLayoutBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout container, @NonNull Flow flow) {
        this.rootView = rootView;
        this.container = container;
        this.flow = flow;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates flow_layout and binds it; parent must be non-null when attachToParent is true.
     */
    @NonNull
    public static FlowLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated against parent for layout params only; attaching is a separate step below.
        View root = inflater.inflate(R.layout.flow_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a ConstraintLayout; the first view missing from it is named in the exception.
     */
    @NonNull
    public static FlowLayoutBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        missingId: {
            // The Flow is the only view looked up, so it is the only id the exception can ever
            // name.
            id = R.id.flow;
            Flow flow = ViewBindings.findChildViewById(rootView, id);
            if (flow == null) {
                break missingId;
            }

            // A root of any other class fails here with ClassCastException, after the Flow was
            // found.
            ConstraintLayout container = (ConstraintLayout) rootView;

            // rootView is cast twice, once for the root and once for container, so both fields
            // hold the same object.
            return new FlowLayoutBinding((ConstraintLayout) rootView, container, flow);
        }
        // Reached only through a break, so id names the view whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
