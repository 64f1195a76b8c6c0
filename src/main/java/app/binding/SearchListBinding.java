/*
 * Binds the search layout, a LinearLayout root holding the close button, the results RecyclerView
 * and the search EditText. inflate creates the layout and hands it to bind. bind finds the three
 * views below the root and only then builds the binding; otherwise it names the first missing id
 * in a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

/**
 * Holds the views of search_list: the search field, its close button and the results list.
 */
public final class SearchListBinding implements ViewBinding {
    /**
     * Exposed through getRoot, narrowed to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton closeButton;

    @NonNull
    public final RecyclerView resultsRecyclerView;

    @NonNull
    public final EditText searchField;

    private SearchListBinding(@NonNull LinearLayout rootView, @NonNull ImageButton closeButton,
            @NonNull RecyclerView resultsRecyclerView, @NonNull EditText searchField) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.resultsRecyclerView = resultsRecyclerView;
        this.searchField = searchField;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates search_list and binds it; parent must be non-null when attachToParent is true.
     */
    @NonNull
    public static SearchListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so this method always returns the layout's root, never
        // parent.
        View root = inflater.inflate(R.layout.search_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a LinearLayout; the first view missing from it is named in the exception.
     */
    @NonNull
    public static SearchListBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        missingId: {
            // The lookup order is closeButton, then resultsRecyclerView, then searchField. If the
            // list and the field are both missing, the list is named.
            id = R.id.closeButton;
            ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.resultsRecyclerView;
            RecyclerView resultsRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (resultsRecyclerView == null) {
                break missingId;
            }

            id = R.id.searchField;
            // Any EditText subclass with this id is accepted, since only the declared type is
            // checked.
            EditText searchField = ViewBindings.findChildViewById(rootView, id);
            if (searchField == null) {
                break missingId;
            }

            // Every argument here was checked for null and the fields are final, so the binding's
            // views stay non-null for its lifetime.
            return new SearchListBinding((LinearLayout) rootView, closeButton, resultsRecyclerView,
                    searchField);
        }
        // Reached only through a break, so id names the view whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown instead of returning, so bind never yields a partial binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
