// Stand-in for Cloud Firestore (see FirebaseFirestore): a document's fields as read from the JSON file.
package com.google.firebase.firestore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocumentSnapshot {
    private final JSONObject document;

    DocumentSnapshot(JSONObject document) {
        this.document = document;
    }

    /** The fields, or null when there is no such document. */
    public Map<String, Object> getData() {
        if (document == null)
            return null;
        Map<String, Object> data = new HashMap<>();
        for (Iterator<String> keys = document.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, document.isNull(key) ? null : document.opt(key));
        }
        return data;
    }
}
