/* Stand-in for Firebase Cloud Messaging: see FirebaseMessagingService. A message's data. */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    /** The message's data keys and values. */
    public Map<String, String> getData() {
        return data;
    }
}
