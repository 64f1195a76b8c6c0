// Stand-in for the Batch SDK's BatchPushPayload, which no registry serves here: the payload of a
// Batch push as found in a receiver's extras. This stand-in reads the deeplink from the extras'
// "deeplink" string and refuses extras without one.
package com.batch.android;

import android.os.Bundle;

public class BatchPushPayload {
    public static class ParsingException extends Exception {
        public ParsingException(String message) {
            super(message);
        }
    }

    private final String deeplink;

    private BatchPushPayload(String deeplink) {
        this.deeplink = deeplink;
    }

    public static BatchPushPayload payloadFromReceiverExtras(Bundle extras) throws ParsingException {
        String deeplink = extras.getString("deeplink");
        // Extras without a deeplink are refused here, while in the Batch SDK a deeplink is
        // optional and getDeeplink can return null.
        if (deeplink == null) {
            throw new ParsingException("no deeplink in the push payload");
        }
        return new BatchPushPayload(deeplink);
    }

    public String getDeeplink() {
        return deeplink;
    }
}
