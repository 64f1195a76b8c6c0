/*
 * Binds the checkable row layout, which includes a separator layout. Only bind is offered, so the
 * row view must already exist when it is called. bind checks six row views, then the included
 * layout's root and the separator inside it, and wraps those two in IncludedItem. The first
 * missing id is named in a NullPointerException.
 */
package app.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

/**
 * Holds the views of checkable_item; includedItem holds the separator of the included
 * os_cell_list_separator_view.
 */
public final class CheckableItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView archived;

    @NonNull
    public final CheckBox checkBox;

    @NonNull
    public final ImageView chevron;

    @NonNull
    public final ImageView image;

    /**
     * Groups the included layout's root with its separator, which are found in two steps rather
     * than held as flat fields.
     */
    @NonNull
    public final IncludedItem includedItem;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView titleText;

    private CheckableItemBinding(@NonNull LinearLayout rootView, @NonNull TextView archived,
            @NonNull CheckBox checkBox, @NonNull ImageView chevron, @NonNull ImageView image,
            @NonNull IncludedItem includedItem, @NonNull TextView subtitleText,
            @NonNull TextView titleText) {
        this.rootView = rootView;
        this.archived = archived;
        this.checkBox = checkBox;
        this.chevron = chevron;
        this.image = image;
        this.includedItem = includedItem;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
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
    public static CheckableItemBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        missingId: {
            // The six row views are looked up in field order before the included layout. A missing
            // archived label is therefore reported even when the separator is missing too.
            id = R.id.archived;
            TextView archived = ViewBindings.findChildViewById(rootView, id);
            if (archived == null) {
                break missingId;
            }

            id = R.id.checkBox;
            CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            id = R.id.chevron;
            ImageView chevron = ViewBindings.findChildViewById(rootView, id);
            if (chevron == null) {
                break missingId;
            }

            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.subtitleText;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // The include's root is found by the includedItem id, which Android's include tag
            // gives to that root.
            id = R.id.includedItem;
            View includedItemView = ViewBindings.findChildViewById(rootView, id);
            if (includedItemView == null) {
                break missingId;
            }
            // id is reassigned before the nested lookup, so the error names separator rather than
            // includedItem when only the inner view is missing.
            id = R.id.separator;
            // Searched only under the included root, so a separator id elsewhere in the row does
            // not satisfy this lookup.
            View separator = ViewBindings.findChildViewById(includedItemView, id);
            if (separator == null) {
                break missingId;
            }
            // Built only after both lookups succeed, so neither of its fields is null.
            IncludedItem includedItem = new IncludedItem(includedItemView, separator);

            return new CheckableItemBinding((LinearLayout) rootView, archived, checkBox, chevron,
                    image, includedItem, subtitleText, titleText);
        }
        // Reached only through a break, so id names the view whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        // Row views and the nested separator share this failure path; only id tells them apart.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * The views of the included os_cell_list_separator_view.
     */
    public static final class IncludedItem {
        /**
         * The included layout's root view, typed as a plain View.
         */
        @NonNull
        public final View root;

        @NonNull
        public final View separator;

        private IncludedItem(@NonNull View root, @NonNull View separator) {
            this.root = root;
            this.separator = separator;
        }
    }
}
