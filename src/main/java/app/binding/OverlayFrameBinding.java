/*
 * Binds a FrameLayout root and its overlay child. bind looks the overlay up by id and throws a
 * NullPointerException naming that id if it is absent; otherwise it wraps both views. There is no
 * inflate method, so callers must supply a root that is already inflated.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

public final class OverlayFrameBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final View overlay;

    private OverlayFrameBinding(@NonNull FrameLayout rootView, @NonNull View overlay) {
        this.rootView = rootView;
        this.overlay = overlay;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OverlayFrameBinding bind(@NonNull View rootView) {
        int id = R.id.overlay;
        View overlay = ViewBindings.findChildViewById(rootView, id);
        if (overlay == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // Throws ClassCastException if the root is not a FrameLayout.
        return new OverlayFrameBinding((FrameLayout) rootView, overlay);
    }
}
