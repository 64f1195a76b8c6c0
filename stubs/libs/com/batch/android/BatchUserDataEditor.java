// Stand-in for the Batch SDK's BatchUserDataEditor, which no registry serves here: collects changes
// to the Batch user and applies them together on save.
package com.batch.android;

import java.util.ArrayList;
import java.util.List;

public class BatchUserDataEditor {
    private final List<Runnable> changes = new ArrayList<>();

    public BatchUserDataEditor setIdentifier(String identifier) {
        changes.add(() -> Batch.User.identifier = identifier);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, String value) {
        changes.add(() -> Batch.User.attributes.put(key, value));
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, boolean value) {
        changes.add(() -> Batch.User.attributes.put(key, value));
        return this;
    }

    public BatchUserDataEditor removeAttribute(String key) {
        changes.add(() -> Batch.User.attributes.remove(key));
        return this;
    }

    /**
     * Changes land synchronously in Batch.User's fields, whereas the Batch SDK saves them in the
     * background and syncs them.
     */
    public void save() {
        for (Runnable change : changes) change.run();
        changes.clear();
    }
}
