/*
 * Copies photo files on the calling thread; processAsync simply calls process and routes the path
 * or the exception to the callback.
 */
package com.quanerex.collectorpro;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a photo into the output directory under the given base name, keeping a PNG or WebP
 * extension and using ".jpg" for everything else.
 */
public final class TransparentPhotoProcessor {
    public interface Callback { void onSuccess(String absolutePath); void onError(Exception error); }
    private TransparentPhotoProcessor() {}

    public static void processAsync(Context context, File source, File outDir, String baseName, Callback callback) {
        try { callback.onSuccess(process(source, outDir, baseName)); } catch (Exception e) { callback.onError(e); }
    }

    public static String process(File source, File outDir, String baseName) throws IOException {
        if (source == null || !source.exists() || source.length() == 0) throw new IOException("Photo file is missing or empty");
        if (!outDir.exists()) outDir.mkdirs();
        String lower = source.getName().toLowerCase();
        // Only the name decides the extension, and the bytes are copied unchanged: "IMG.PNG" keeps
        // ".png", while "a.heic" becomes ".jpg".
        String ext = lower.endsWith(".png") ? ".png" : lower.endsWith(".webp") ? ".webp" : ".jpg";
        File out = new File(outDir, baseName + ext);
        // Opening the output stream on the source itself would truncate it before reading, so an
        // identical path is returned without copying.
        if (source.getCanonicalPath().equals(out.getCanonicalPath())) return source.getAbsolutePath();
        try (InputStream in = new FileInputStream(source); OutputStream s = new FileOutputStream(out)) {
            byte[] b = new byte[65536]; int r;
            while ((r = in.read(b)) > 0) s.write(b, 0, r);
        }
        // An empty result is deleted so no zero-byte file is left behind.
        if (out.length() == 0) { out.delete(); throw new IOException("Copied photo was empty"); }
        return out.getAbsolutePath();
    }
}
