// Stand-in for the Batch SDK (com.batch.android), which no registry serves here. Batch is a push
// and in-app messaging host service: this plain stand-in keeps what the app hands it in memory
// (config, user data, tracked events) and talks to no server, so no push or message ever arrives.
package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Batch {
    static Config config;

    private Batch() {
    }

    public static void setConfig(Config config) {
        Batch.config = config;
    }

    /** Batch reads the push payload of the activity's new intent; none ever comes here. */
    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static final class Push {
        static int smallIconResourceId;

        private Push() {
        }

        public static void setSmallIconResourceId(int resourceId) {
            smallIconResourceId = resourceId;
        }
    }

    public static final class Messaging {
        static boolean doNotDisturb;
        static BatchMessage pendingMessage;

        private Messaging() {
        }

        /** While enabled, messages are held back instead of shown. */
        public static void setDoNotDisturbEnabled(boolean enabled) {
            doNotDisturb = enabled;
        }

        /** The message held back while do-not-disturb was on, once; null when there is none. */
        public static BatchMessage popPendingMessage() {
            BatchMessage message = pendingMessage;
            pendingMessage = null;
            return message;
        }

        /** Shows nothing: this stand-in has no message UI, and no message ever arrives. */
        public static void show(Context context, BatchMessage message) {
        }
    }

    public static final class User {
        static final Map<String, Object> attributes = new HashMap<>();
        static String identifier;
        /** Tracked events, each as name, label and data. */
        static final List<Object[]> trackedEvents = new ArrayList<>();

        private User() {
        }

        public static BatchUserDataEditor editor() {
            return new BatchUserDataEditor();
        }

        public static void trackEvent(String event) {
            trackEvent(event, null, null);
        }

        public static void trackEvent(String event, String label) {
            trackEvent(event, label, null);
        }

        public static void trackEvent(String event, String label, BatchEventData data) {
            trackedEvents.add(new Object[]{event, label, data});
        }
    }
}
