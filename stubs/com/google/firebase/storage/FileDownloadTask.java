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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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

    /**
     * Copies into a part file beside the target, which becomes the target only if not cancelled,
     * so that a stopped download, or a later one to the same file, finds no stale copy.
     */
    TaskSnapshot download(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        long total = connection.getContentLengthLong();
        long transferred = 0;
        File part = new File(file.getPath() + "." + System.nanoTime() + ".part");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0 && !cancelled; ) {
                out.write(buffer, 0, n);
                transferred += n;
                progress(new TaskSnapshot(transferred, total));
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        synchronized (this) {
            if (cancelled) {
                part.delete();
                throw new CancellationException();
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new TaskSnapshot(transferred, total);
    }

    @Override
    public synchronized boolean cancel() {
        super.cancel();
        file.delete();
        return true;
    }
}
