// Stand-in for Firebase Storage, which no registry serves here. Objects are files under the
// folder that the system property "firebase.storage.dir" names.
package com.google.firebase.storage;

public class FirebaseStorage {

    public static final String DIR_PROPERTY = "firebase.storage.dir";

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /**
     * The object is the URL's path after "/o/", URL-decoded; the query is ignored.
     */
    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(url);
    }
}
