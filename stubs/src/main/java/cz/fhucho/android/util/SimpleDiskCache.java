// Replacement for SimpleDiskCache: a string cache of one file per key (hashed name) in the given folder, kept under maxBytes by deleting the least recently used.
package cz.fhucho.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class SimpleDiskCache {
    private static final String SUFFIX = ".entry";
    private final File dir;
    private final long maxBytes;

    private SimpleDiskCache(File dir, long maxBytes) { this.dir = dir; this.maxBytes = maxBytes; }

    /**
     * Opening a folder that was already opened is allowed here, while the library throws
     * IllegalStateException for a folder used before.
     */
    public static synchronized SimpleDiskCache open(File dir, int appVersion, long maxBytes) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        SimpleDiskCache cache = new SimpleDiskCache(dir, maxBytes);
        File version = new File(dir, "version");
        if (!version.isFile() || !read(version).equals(String.valueOf(appVersion))) {
            cache.clear();
            write(version, String.valueOf(appVersion));
        }
        return cache;
    }

    public synchronized void put(String key, String value) throws IOException {
        File tmp = new File(dir, name(key) + ".tmp");
        write(tmp, value);
        if (!tmp.renameTo(file(key))) throw new IOException("Cannot store " + key);
        // Eviction runs inline on every put under this lock, where the library's disk cache trims
        // in a background thread.
        trim();
    }

    public synchronized StringEntry getString(String key) throws IOException {
        File f = file(key);
        if (!f.isFile()) return null;
        f.setLastModified(System.currentTimeMillis());
        return new StringEntry(read(f));
    }

    public synchronized void clear() {
        for (File f : entries()) f.delete();
    }

    private File[] entries() {
        File[] files = dir.listFiles((d, n) -> n.endsWith(SUFFIX));
        return files == null ? new File[0] : files;
    }

    private void trim() {
        File[] files = entries();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) total += f.length();
        for (int i = 0; total > maxBytes && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File file(String key) { return new File(dir, name(key) + SUFFIX); }

    private static String name(String key) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void write(File f, String value) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) { out.write(value.getBytes(StandardCharsets.UTF_8)); }
    }

    /**
     * Holds only the text; the library's entry also carries a metadata map.
     */
    public static class StringEntry {
        private final String string;
        StringEntry(String string) { this.string = string; }
        public String getString() { return string; }
    }
}
