// Stand-in for Play Core's ReviewManagerFactory (com.google.android.play.core.review), which no
// registry serves here. The in-app review is a Play Store host service: in this plain stand-in a
// request always succeeds and the launched flow completes at once without showing anything (as the
// Play Store does when it decides not to show the prompt).
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    /**
     * The context goes unused here; the library's manager reaches the Play Store through it.
     */
    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Task.forResult(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return Task.forResult(null);
            }
        };
    }
}
