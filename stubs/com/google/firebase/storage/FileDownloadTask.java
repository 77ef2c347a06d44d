// Stand-in for Firebase Storage's FileDownloadTask: copies an object into a local file, reporting
// the bytes transferred of the total. A cancelled download leaves no file behind.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final File file;

    public static class TaskSnapshot {
        private final long transferred;
        private final long total;

        TaskSnapshot(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    FileDownloadTask(File file) {
        this.file = file;
    }

    TaskSnapshot download(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        long total = connection.getContentLengthLong();
        long transferred = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0 && !cancelled; ) {
                out.write(buffer, 0, n);
                transferred += n;
                progress(new TaskSnapshot(transferred, total));
            }
        } finally {
            if (cancelled) file.delete();
        }
        if (cancelled) throw new CancellationException();
        return new TaskSnapshot(transferred, total);
    }

    @Override
    public boolean cancel() {
        super.cancel();
        file.delete();
        return true;
    }
}
