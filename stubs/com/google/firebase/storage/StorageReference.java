// Stand-in for Firebase Storage's StorageReference: reads the object from the local folder that
// FirebaseStorage.DIR_PROPERTY names, on a background thread, and completes a real Task.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads each object from a local folder, one at a time on a single background thread, and
 * completes a real play-services Task; Firebase Storage downloads over the network instead.
 */
public class StorageReference {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final String path;

    StorageReference(String url) {
        String rawPath = URI.create(url).getRawPath();
        int index = rawPath == null ? -1 : rawPath.indexOf("/o/");
        if (index < 0) {
            throw new IllegalArgumentException("Not a storage URL: " + url);
        }
        try {
            path = URLDecoder.decode(rawPath.substring(index + 3), "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public FileDownloadTask getFile(final File destination) {
        final FileDownloadTask task = new FileDownloadTask();
        run(task.source, new Callable<FileDownloadTask.TaskSnapshot>() {
            @Override
            public FileDownloadTask.TaskSnapshot call() throws IOException {
                File object = object();
                Files.copy(object.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return new FileDownloadTask.TaskSnapshot(object.length());
            }
        });
        return task;
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        run(source, new Callable<byte[]>() {
            @Override
            public byte[] call() throws IOException {
                File object = object();
                if (object.length() > maxDownloadSizeBytes) {
                    throw new IOException("Object " + path + " is larger than " + maxDownloadSizeBytes + " bytes");
                }
                return Files.readAllBytes(object.toPath());
            }
        });
        return source.getTask();
    }

    private File object() throws FileNotFoundException {
        String dir = System.getProperty(FirebaseStorage.DIR_PROPERTY);
        if (dir == null) {
            throw new FileNotFoundException("Storage is not reachable: " + FirebaseStorage.DIR_PROPERTY + " is not set");
        }
        File object = new File(dir, path);
        if (!object.isFile()) {
            // Failures are plain FileNotFoundException or IOException here, not the
            // StorageException with an error code that Firebase Storage gives.
            throw new FileNotFoundException("Object does not exist: " + path);
        }
        return object;
    }

    private static <T> void run(final TaskCompletionSource<T> source, final Callable<T> work) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(work.call());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
    }
}
