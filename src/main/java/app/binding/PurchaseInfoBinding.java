/*
 * Binds the purchase_info layout to typed fields. inflate builds the tree, attaches it if asked,
 * and passes its root to bind. bind looks up seventeen child views by id in a fixed order, from
 * action_row to spacer. If all of them are found, it returns a binding holding them along with the
 * root. The first missing view stops the search and is named in a NullPointerException. The
 * binding keeps no state beyond these final view references.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

import com.garvira.android.components.BookPurchaseInfoCell;
import com.garvira.android.components.SectionMedium;
import com.google.android.material.button.MaterialButton;

public final class PurchaseInfoBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final BookPurchaseInfoCell purchaseInfo;

    @NonNull
    public final ConstraintLayout failureContainer;

    @NonNull
    public final MaterialButton buyButton;

    @NonNull
    public final MaterialButton cancelButton;

    @NonNull
    public final ImageView coverImage;

    @NonNull
    public final TextView coverLabel;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final ConstraintLayout successContainer;

    @NonNull
    public final ConstraintLayout expiredCredentialsContainer;

    @NonNull
    public final MaterialButton giftButton;

    @NonNull
    public final TextView priceText;

    @NonNull
    public final ConstraintLayout pleaseWaitContainer;

    @NonNull
    public final MaterialButton primaryButton;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final SectionMedium section;

    @NonNull
    public final Space spacer;

    @NonNull
    public final TextView statusText;

    /**
     * Parameters are named after the layout ids and follow bind's lookup order. Four of them are
     * ConstraintLayouts (priceRow, detailRow, bottomRow, detailRow2) and four are MaterialButtons,
     * so swapping two of the same type in the call would still compile but put views into the
     * wrong fields. When adding a view, place the new argument at the same position here and in
     * bind's call.
     */
    private PurchaseInfoBinding(@NonNull ConstraintLayout rootView,
            @NonNull BookPurchaseInfoCell actionRow, @NonNull MaterialButton primaryButton,
            @NonNull TextView priceText, @NonNull ConstraintLayout priceRow,
            @NonNull TextView detailText, @NonNull ConstraintLayout detailRow,
            @NonNull SectionMedium section, @NonNull ConstraintLayout bottomRow,
            @NonNull TextView statusText, @NonNull ProgressBar progressBar,
            @NonNull MaterialButton buyButton, @NonNull MaterialButton giftButton,
            @NonNull MaterialButton cancelButton, @NonNull ConstraintLayout detailRow2,
            @NonNull ImageView coverImage, @NonNull TextView coverLabel, @NonNull Space spacer) {
        this.rootView = rootView;
        // Several fields take a different name from their id: action_row becomes purchaseInfo,
        // price_row pleaseWaitContainer, detail_row successContainer, bottom_row failureContainer
        // and detail_row2 expiredCredentialsContainer.
        this.purchaseInfo = actionRow;
        this.failureContainer = bottomRow;
        this.buyButton = buyButton;
        this.cancelButton = cancelButton;
        this.coverImage = coverImage;
        this.coverLabel = coverLabel;
        this.detailText = detailText;
        this.successContainer = detailRow;
        this.expiredCredentialsContainer = detailRow2;
        this.giftButton = giftButton;
        this.priceText = priceText;
        this.pleaseWaitContainer = priceRow;
        this.primaryButton = primaryButton;
        this.progressBar = progressBar;
        this.section = section;
        this.spacer = spacer;
        this.statusText = statusText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PurchaseInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for the root's layout params; attachment happens by hand next,
        // and when attachToParent is true the parent must be non-null.
        View root = inflater.inflate(R.layout.purchase_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PurchaseInfoBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        missingId: {
            id = R.id.action_row;
            // Each step sets id before searching, so a break leaves id naming the missing view; if
            // only gift_button is absent, the eleven views before it are found and the message
            // names gift_button.
            BookPurchaseInfoCell actionRow = ViewBindings.findChildViewById(rootView, id);
            if (actionRow == null) {
                break missingId;
            }

            id = R.id.primary_button;
            MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }

            id = R.id.price_text;
            TextView priceText = ViewBindings.findChildViewById(rootView, id);
            if (priceText == null) {
                break missingId;
            }

            id = R.id.price_row;
            // price_row, detail_row, bottom_row and detail_row2 are ConstraintLayouts found inside
            // the root, distinct from the root ConstraintLayout that getRoot returns.
            ConstraintLayout priceRow = ViewBindings.findChildViewById(rootView, id);
            if (priceRow == null) {
                break missingId;
            }

            id = R.id.detail_text;
            TextView detailText = ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }

            id = R.id.detail_row;
            ConstraintLayout detailRow = ViewBindings.findChildViewById(rootView, id);
            if (detailRow == null) {
                break missingId;
            }

            id = R.id.section;
            SectionMedium section = ViewBindings.findChildViewById(rootView, id);
            if (section == null) {
                break missingId;
            }

            id = R.id.bottom_row;
            ConstraintLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
            if (bottomRow == null) {
                break missingId;
            }

            id = R.id.status_text;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.buy_button;
            MaterialButton buyButton = ViewBindings.findChildViewById(rootView, id);
            if (buyButton == null) {
                break missingId;
            }

            id = R.id.gift_button;
            MaterialButton giftButton = ViewBindings.findChildViewById(rootView, id);
            if (giftButton == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.detail_row2;
            ConstraintLayout detailRow2 = ViewBindings.findChildViewById(rootView, id);
            if (detailRow2 == null) {
                break missingId;
            }

            id = R.id.cover_image;
            ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
            if (coverImage == null) {
                break missingId;
            }

            id = R.id.cover_label;
            TextView coverLabel = ViewBindings.findChildViewById(rootView, id);
            if (coverLabel == null) {
                break missingId;
            }

            id = R.id.spacer;
            Space spacer = ViewBindings.findChildViewById(rootView, id);
            if (spacer == null) {
                break missingId;
            }

            // Arguments follow the lookup order above, not the field order; a root that is not a
            // ConstraintLayout makes the cast throw ClassCastException.
            return new PurchaseInfoBinding((ConstraintLayout) rootView, actionRow, primaryButton,
                    priceText, priceRow, detailText, detailRow, section, bottomRow, statusText,
                    progressBar, buyButton, giftButton, cancelButton, detailRow2, coverImage,
                    coverLabel, spacer);
        }
        // Runs only after a break; getResourceName turns the failed id into its full resource
        // name, which concat appends to the fixed prefix.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
