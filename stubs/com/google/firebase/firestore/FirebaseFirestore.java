// Stand-in for Cloud Firestore, which can't be had here: the database is one JSON file,
// {"collection": {"documentId": {"FIELD": value}}}, named by the system property firestore.data.
package com.google.firebase.firestore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FirebaseFirestore {
    private final String path;

    private FirebaseFirestore(String path) {
        this.path = path;
    }

    /** The database in the file named by firestore.data; none named: an empty database. */
    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore(System.getProperty("firestore.data"));
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    JSONObject read() throws IOException, JSONException {
        if (path == null)
            return new JSONObject();
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    void write(JSONObject database) throws IOException, JSONException {
        Files.write(Paths.get(path), database.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
