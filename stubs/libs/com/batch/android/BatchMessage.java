// Stand-in for the Batch SDK's BatchMessage, which no registry serves here: an in-app message.
package com.batch.android;

public class BatchMessage {
}
