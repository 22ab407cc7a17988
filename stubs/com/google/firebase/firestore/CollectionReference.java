// Stand-in for Cloud Firestore (see FirebaseFirestore): a collection of the JSON file.
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String name;

    CollectionReference(FirebaseFirestore firestore, String name) {
        this.firestore = firestore;
        this.name = name;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, name, documentPath);
    }
}
