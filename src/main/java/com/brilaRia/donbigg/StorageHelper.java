package com.brilaRia.donbigg;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * External storage checks.
 */
final class StorageHelper {

    private StorageHelper() {
    }

    /** External storage is mounted for writing. */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Reads the stream to its end, and closes it. */
    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    /** Writes the text to the stream, and closes it. */
    static void writeText(OutputStream out, String text) throws IOException {
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads the stream to its end as text, and closes it. */
    static String readText(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }
}
