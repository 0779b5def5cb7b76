/*
 * Stream and text helpers used by the data import code: quote-aware field splitting, stream
 * copying, opening the first entry of a zip, and reading a whole stream into a string.
 */
package com.bytedance.bdtracker;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class StreamUtils {
    private static final String tag = DataImporter.class.getSimpleName();

    /**
     * Splits a line on the given character, ignoring splitters inside double quotes.
     */
    public static List<String> splitFields(String line, char splitter) {
        List<String> fields = new ArrayList<>();
        StringBuilder fieldValue = new StringBuilder();
        boolean quoted = false;
        char[] chars = line.toCharArray();
        for(int i = 0; i < line.length(); i++) {
            if(chars[i] == '"') {
                quoted = !quoted;
            }
            if(chars[i] == splitter && !quoted) {
                if(fieldValue.length() > 0) {
                    fields.add(fieldValue.toString().trim());
                    fieldValue = new StringBuilder();
                }
            } else {
                fieldValue.append(chars[i]);
            }
        }
        if(fieldValue.length() > 0) {
            fields.add(fieldValue.toString().trim());
        }

        return fields;
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        try {
            // Stops when read returns 0 or -1, then flushes. The finally block closes both streams
            // on every path, so callers must not reuse them.
            while (0 < (len = in.read(buffer))) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Leaves the returned stream positioned at the first entry's data, so reads return that
     * entry's bytes. Returns null when the archive has no entries.
     */
    public static ZipInputStream openZipStream(InputStream is) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze = zis.getNextEntry();
        if (ze != null) {
            Log.w(tag, "extracting file: '" + ze.getName() + "'...");
            return zis;
        }
        return null;
    }

    public static String readAll(InputStream is) {
        // "\\A" matches only the start of input, so the single token is the entire stream; an
        // empty stream returns "".
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
