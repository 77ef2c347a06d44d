// Stand-in for Firebase Storage's StorageReference: a path of objects below the storage root.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class StorageReference {
    private final String root;
    private final String path;

    StorageReference(String root, String path) {
        this.root = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(root, path + "/" + name);
    }

    URL getUrl() throws Exception {
        return new URL(root + new URI(null, null, path, null).getRawPath());
    }

    public FileDownloadTask getFile(File file) {
        FileDownloadTask task = new FileDownloadTask(file);
        task.start(() -> task.download(getUrl()));
        return task;
    }

    /**
     * Succeeds with the object's URI when it can be opened, else fails.
     */
    public StorageTask<Uri> getDownloadUrl() {
        StorageTask<Uri> task = new StorageTask<>();
        task.start(() -> {
            getUrl().openStream().close();
            return Uri.parse(getUrl().toString());
        });
        return task;
    }
}
