// Stand-in for the Amplitude SDK's AmplitudeClient (com.amplitude.api), which no registry serves here
// (com.amplitude:android-sdk 2.x is refused). Amplitude is a host analytics service: this plain
// stand-in keeps the user id, user properties and logged events in memory and sends nothing.
package com.amplitude.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmplitudeClient {
    String userId;
    final Map<String, String> userProperties = new HashMap<>();
    /** Logged events, each as type, properties, groups and timestamp. */
    final List<Object[]> events = new ArrayList<>();

    public AmplitudeClient setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public void logEvent(String eventType, JSONObject eventProperties, JSONObject groups, long timestamp, boolean outOfSession) {
        // outOfSession is dropped, where the SDK uses it to keep the event out of the current
        // session.
        events.add(new Object[]{eventType, eventProperties, groups, timestamp});
    }

    public void identify(Identify identify) {
        for (Map.Entry<String, String> operation : identify.operations.entrySet()) {
            if (operation.getValue() == null) {
                userProperties.remove(operation.getKey());
            } else {
                userProperties.put(operation.getKey(), operation.getValue());
            }
        }
    }
}
