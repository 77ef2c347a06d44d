// Stand-in for Firebase Storage, which is not served. Objects live under a root URL on this
// machine, given by the "storage.url" setting (a file: or http: URL; by default the stubs/storage
// folder), and are really transferred from there.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(System.getProperty("storage.url", new File("stubs/storage").toURI().toString()), "");
    }
}
