/*
 * Stand-in for the billing library's store-independent base: its callback and the download and
 * unzip of online content, which does the real work.
 */
package billing;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class IapBase {
    /** Stages reported through onProgressState; a failure reports the stage it failed in. */
    public static final int STAGE_DOWNLOADING = 1;
    public static final int STAGE_INSTALLING = 2;
    public static final int STAGE_INSTALLED = 3;

    public interface IapCallback {
        void onProgressState(String productId, int stage);

        void onError(String productId, int status);

        void onProgress(String productId, float ratio);

        void onComplete(String path);

        void onOwned(String productId, boolean owned);

        void onError(String error);
    }

    protected final Activity activity;
    protected final IapCallback callback;

    protected IapBase(Activity activity, IapCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * On a thread of its own, downloads the zip at url to tempPath and unzips it into finalPath
     * (replacing what was there), then calls onComplete(finalPath). A failure calls onError with
     * the stage it failed in and leaves no partial folder; the temporary file is always removed.
     */
    public void startDownload(final String id, final String url, final String finalPath,
            final String tempPath, long versionCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = new File(tempPath);
                File dir = new File(finalPath);
                int stage = STAGE_DOWNLOADING;
                try {
                    callback.onProgressState(id, stage);
                    URLConnection connection = new URL(url).openConnection();
                    long length = connection.getContentLength();
                    long done = 0;
                    byte[] buffer = new byte[65536];
                    try (InputStream in = connection.getInputStream();
                            OutputStream out = new FileOutputStream(temp)) {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (length > 0) {
                                callback.onProgress(id, (float) done / length);
                            }
                        }
                    }
                    stage = STAGE_INSTALLING;
                    callback.onProgressState(id, stage);
                    delete(dir);
                    unzip(temp, dir, buffer);
                    if (!dir.exists()) {
                        throw new IOException("Not a zip, or an empty one: " + url);
                    }
                    callback.onProgressState(id, STAGE_INSTALLED);
                } catch (IOException | RuntimeException e) {
                    if (stage == STAGE_INSTALLING) {
                        delete(dir);
                    }
                    callback.onError(e.toString());
                    callback.onError(id, stage);
                    return;
                } finally {
                    temp.delete();
                }
                callback.onComplete(finalPath);
            }
        }).start();
    }

    /** Unzips zip into dir, refusing an entry whose name leads outside dir. */
    private static void unzip(File zip, File dir, byte[] buffer) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
