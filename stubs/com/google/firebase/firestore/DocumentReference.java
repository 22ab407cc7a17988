// Stand-in for Cloud Firestore (see FirebaseFirestore): a document of the JSON file, read and
// merged on each call. Tasks complete at once; their listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    private static JSONObject find(JSONObject database, String collection, String id) {
        JSONObject documents = database.optJSONObject(collection);
        return documents == null ? null : documents.optJSONObject(id);
    }

    public Task<DocumentSnapshot> get() {
        try {
            return Tasks.forResult(new DocumentSnapshot(find(firestore.read(), collection, id)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Merges the fields into the document and writes the file back; fails for a missing document. */
    public Task<Void> update(Map<String, Object> fields) {
        try {
            JSONObject database = firestore.read();
            JSONObject document = find(database, collection, id);
            if (document == null)
                throw new FileNotFoundException(collection + "/" + id);
            for (Map.Entry<String, Object> field : fields.entrySet())
                document.put(field.getKey(), field.getValue());
            firestore.write(database);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
