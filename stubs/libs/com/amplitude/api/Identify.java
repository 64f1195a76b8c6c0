// Stand-in for the Amplitude SDK's Identify (com.amplitude.api), which no registry serves here
// (com.amplitude:android-sdk 2.x is refused): user property operations to send with identify.
package com.amplitude.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class Identify {
    /** Property name to its new value; a null value unsets the property. */
    final Map<String, String> operations = new LinkedHashMap<>();

    public Identify set(String property, String value) {
        // A repeat on one property overwrites here; the SDK ignores repeats.
        operations.put(property, value);
        return this;
    }

    public Identify unset(String property) {
        operations.put(property, null);
        return this;
    }
}
