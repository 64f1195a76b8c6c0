// Stand-in for the Batch SDK's Config, which no registry serves here: the API key Batch is set up
// with.
package com.batch.android;

/**
 * Holds only the API key, unlike the SDK's Config, which has further options.
 */
public class Config {
    final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }
}
