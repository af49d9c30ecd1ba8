// Stand-in for Cloud Firestore, which no registry serves here. Documents are JSON files in
// <folder>/<collection>/ under the folder that the system property "firebase.firestore.dir" names.
package com.google.firebase.firestore;

public class FirebaseFirestore {

    public static final String DIR_PROPERTY = "firebase.firestore.dir";

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public Query collection(String collectionPath) {
        return new Query(collectionPath, null, null);
    }
}
