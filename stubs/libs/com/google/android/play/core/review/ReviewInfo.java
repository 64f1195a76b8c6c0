// Stand-in for Play Core's ReviewInfo (com.google.android.play.core.review), which no registry serves
// here: the ticket a review flow is launched with.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
