/*
 * Reads a raw resource or a file fully into the json field; both constructors pass their stream to
 * read, which copies it in chunks, decodes it as UTF-8 and closes it.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.resource;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole raw resource or file as UTF-8 text. A read failure is printed and leaves the text
 * null.
 */
public class JSONResourceReader {
    public String json;

    public JSONResourceReader(Resources resources, int id) {
        try {
            json = read(resources.openRawResource(id));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public JSONResourceReader(File file) {
        try {
            json = read(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String read(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream, and each pass copies just the count bytes it
            // filled, so an empty source yields "".
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            // Closing in finally frees the stream even when a read or the decoding throws.
            inputStream.close();
        }
    }

    public String getJson() {
        return json;
    }
}
