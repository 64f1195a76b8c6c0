/*
 * Binds the audio mini player layout, whose LinearLayout root also serves as the container field.
 * Either inflate overload builds the layout and passes it to bind. bind finds the mini player, the
 * bottom navigation and the spy view below the root, and throws a NullPointerException naming the
 * first one that is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvira.android.R;

import com.garvira.android.features.audiobook.AudioBookMiniPlayer;
import com.garvira.android.ui.SpyView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Holds the views of audio_mini_player: the navigation host above the audiobook mini player and the
 * bottom navigation; container is the root itself.
 */
public final class AudioMiniPlayerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AudioBookMiniPlayer audioBookMiniPlayer;

    @NonNull
    public final BottomNavigationView bottomNavigationView;

    /**
     * Same object as the root. bind sets it by casting rootView rather than by a lookup, so it can
     * never be reported missing.
     */
    @NonNull
    public final LinearLayout container;

    @NonNull
    public final SpyView spyView;

    private AudioMiniPlayerBinding(@NonNull LinearLayout rootView,
            @NonNull AudioBookMiniPlayer audioBookMiniPlayer,
            @NonNull BottomNavigationView bottomNavigationView, @NonNull LinearLayout container,
            @NonNull SpyView spyView) {
        this.rootView = rootView;
        this.audioBookMiniPlayer = audioBookMiniPlayer;
        this.bottomNavigationView = bottomNavigationView;
        this.container = container;
        this.spyView = spyView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AudioMiniPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, so the returned root has no layout params
        // until a parent gives it some.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates audio_mini_player and binds it; parent must be non-null when attachToParent is true.
     */
    @NonNull
    public static AudioMiniPlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent only supplies layout params here; the root is attached in the next step, and only
        // when asked.
        View root = inflater.inflate(R.layout.audio_mini_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a LinearLayout; the first view missing from it is named in the exception.
     */
    @NonNull
    public static AudioMiniPlayerBinding bind(@NonNull View rootView) {
        // id holds the view being looked up, so a missing one can be named in the error.
        int id;
        missingId: {
            // The mini player is looked up first, so it is the one named when several views are
            // missing.
            id = R.id.audioBookMiniPlayer;
            AudioBookMiniPlayer audioBookMiniPlayer = ViewBindings.findChildViewById(rootView, id);
            if (audioBookMiniPlayer == null) {
                break missingId;
            }

            id = R.id.bottomNavigationView;
            BottomNavigationView bottomNavigationView = ViewBindings.findChildViewById(rootView,
                    id);
            if (bottomNavigationView == null) {
                break missingId;
            }

            // spyView is the last required lookup; once it is found, only the root casts remain.
            id = R.id.spyView;
            SpyView spyView = ViewBindings.findChildViewById(rootView, id);
            if (spyView == null) {
                break missingId;
            }

            // findChildViewById never returns the root itself, so container is taken from rootView
            // directly. A root that is not a LinearLayout fails here with ClassCastException.
            LinearLayout container = (LinearLayout) rootView;

            return new AudioMiniPlayerBinding((LinearLayout) rootView, audioBookMiniPlayer,
                    bottomNavigationView, container, spyView);
        }
        // Reached only through a break, so id names the view whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        // The message joins the fixed prefix with the full resource name of the id whose lookup
        // failed.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
