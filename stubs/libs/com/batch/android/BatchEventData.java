// Stand-in for the Batch SDK's BatchEventData, which no registry serves here: the attributes and tags
// sent with a tracked event.
package com.batch.android;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BatchEventData {
    final Map<String, String> attributes = new HashMap<>();
    final Set<String> tags = new LinkedHashSet<>();

    public BatchEventData put(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public BatchEventData addTag(String tag) {
        tags.add(tag);
        return this;
    }
}
