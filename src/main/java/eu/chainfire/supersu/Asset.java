/*
 * Copies a packaged asset into the app's private files directory so it can be used as a plain
 * file, and returns the new path, or an empty string when any step throws. The two-argument form
 * reads from the context's own assets; the three-argument form reads from the given AssetManager
 * when it is not null.
 */
package eu.chainfire.supersu;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Static class to extract assets from apk to files for io
 */
public class Asset {
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String copyAsset(Context context, String source) {
        return copyAsset(context, source, null);
    }

    public static String copyAsset(Context context, String source, AssetManager assets) {
        try {
            String name = source;
            // Keeps only the part after the last slash, for example "a/b/tool" becomes "tool".
            while (name.indexOf("/") > -1) {
                name = name.substring(name.indexOf("/") + 1);
            }

            String dst = getFilesDirPath(context) + File.separator + name;
            File files = new File(dst);
            // Any old copy is deleted first; if it still exists afterwards, that path is returned
            // without copying.
            if (files.exists()) {
                files.delete();
            }
            if (new File(dst).exists()) {
                return dst;
            }

            InputStream is = assets == null ? context.getAssets().open(source) : assets.open(source);
            FileOutputStream os = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[4096];
                int size;
                // Copies in 4096-byte chunks until read returns no more bytes.
                while ((size = is.read(buffer, 0, buffer.length)) > 0) {
                    os.write(buffer, 0, size);
                }
            } finally {
                os.close();
                is.close();
            }
            return dst;
        } catch (Exception e) {
            // Any failure, such as a missing asset, gives an empty string rather than an
            // exception.
            return "";
        }
    }
}
