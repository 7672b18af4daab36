/*
 * Copies the game's .exe and .gpak files out of a user-picked document tree into a destination
 * directory and verifies the .exe. importTree finds the files through list, checks free space,
 * then copies each file through copy, skipping any already present with the same size, and hashes
 * the .exe with sha256 against EXE_SHA256. The counters t0, done, total and lastUi and the buffer
 * buf are shared by importTree, copy and tick, so an instance serves one import at a time. cancel
 * may be called from another thread and is checked before each file and after each buffer read.
 */
package ch.plum.mewgenics;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Copies Mewgenics.exe and resources.gpak out of a user-picked folder into the
 * destination directory and checks the SHA-256 of Mewgenics.exe.
 */
final class GameImporter {

    /**
     * Lowercase hex digest, in the same form that sha256 returns, so a plain equals comparison
     * works.
     */
    static final String EXE_SHA256 =
            "4127cd6a792ae528bca6f65a8873dd61789591937d87656c2b586a5e30eb77ea";
    /**
     * 300 << 20 = 314,572,800 bytes kept free on top of the bytes the copy needs.
     */
    private static final long HEADROOM = 300L << 20;
    /**
     * 1 MiB copy buffer, allocated once per instance and reused by every copy call.
     */
    private static final int BUF = 1 << 20;

    /**
     * Invoked on the thread that runs importTree, not on the UI thread.
     */
    interface Progress {
        void update(String file, long done, long total, long bytesPerSec);
    }

    /**
     * importTree reports every outcome, including exceptions, through this object instead of
     * throwing.
     */
    static final class Result {
        final boolean ok;
        final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    private final ContentResolver contentResolver;
    private final File dest;
    private final Progress progress;
    private final byte[] buf = new byte[BUF];
    /**
     * Volatile so that a cancel() from another thread is seen by the loops in importTree and copy.
     */
    private volatile boolean cancelled;

    GameImporter(ContentResolver contentResolver, File dest, Progress progress) {
        this.contentResolver = contentResolver;
        this.dest = dest;
        this.progress = progress;
    }

    static boolean wanted(String name) {
        // Locale.ROOT keeps lowercasing independent of the device language, for example the
        // Turkish dotless i.
        String n = name.toLowerCase(Locale.ROOT);
        return n.equals("mewgenics.exe") || n.equals("resources.gpak");
    }

    /**
     * Checks the exact-case names that canonical writes, so a completed import is recognised here.
     */
    static boolean installed(File dir) {
        return new File(dir, "Mewgenics.exe").isFile()
                && new File(dir, "resources.gpak").isFile();
    }

    /**
     * Streams the file in 64 KiB chunks and formats each digest byte as two lowercase hex digits,
     * which gives 64 characters for SHA-256; a missing algorithm is rethrown as IOException.
     */
    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            int n;
            byte[] b = new byte[1 << 16];
            while ((n = in.read(b)) > 0) {
                md.update(b, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte x : md.digest()) {
                sb.append(String.format(Locale.ROOT, "%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static long freeBytes(File dir) {
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
    }

    void cancel() {
        cancelled = true;
    }

    /** Imports from a tree URI (from ACTION_OPEN_DOCUMENT_TREE). Runs off the UI thread. */
    Result importTree(Uri tree) {
        try {
            // Starts at the tree's root document with depth 0 and collects every matching file
            // into one list.
            List<Doc> found = list(tree, DocumentsContract.getTreeDocumentId(tree), 0,
                    new ArrayList<>());
            Doc exe = null, gpak = null;
            // When several folders hold a file of the same name, the first in cursor order wins;
            // list searches depth-first.
            for (Doc d : found) {
                if (d.name.equalsIgnoreCase("Mewgenics.exe") && exe == null) exe = d;
                if (d.name.equalsIgnoreCase("resources.gpak") && gpak == null) gpak = d;
            }
            if (exe == null || gpak == null) {
                return new Result(false,
                        "In diesem Ordner fehlen Mewgenics.exe und/oder "
                                + "resources.gpak. Wähle den Mewgenics-Ordner deiner "
                                + "Steam-Installation.");
            }

            // total covers both files, including ones skipped later, so progress reaches total
            // even when nothing is copied.
            total = exe.size + gpak.size;
            long need = 0;
            // Only files that are missing or differ in size count toward the space needed.
            // Example: the .exe is already present with the right size and the .gpak is 5.0e9
            // bytes, so need is 5.0e9 and must not exceed free space minus 314,572,800.
            for (Doc d : new Doc[]{exe, gpak}) {
                File out = new File(dest, canonical(d.name));
                if (!(out.isFile() && out.length() == d.size)) {
                    need += d.size;
                }
            }
            // The message shows the raw free space, without subtracting HEADROOM.
            if (need > freeBytes(dest) - HEADROOM) {
                return new Result(false, String.format(Locale.ROOT,
                        "Zu wenig freier Speicher: %.1f GB nötig, %.1f GB frei.",
                        need / 1e9, freeBytes(dest) / 1e9));
            }

            // Resets the clock and byte counter that tick uses for the rate and the progress bar.
            t0 = System.nanoTime();
            done = 0;
            for (Doc d : new Doc[]{exe, gpak}) {
                if (cancelled) {
                    return new Result(false, "Import abgebrochen.");
                }
                File out = new File(dest, canonical(d.name));
                // A size match alone counts as already imported; the .exe is still hashed below,
                // while the .gpak is not hashed at all.
                if (out.isFile() && out.length() == d.size) {
                    done += d.size;
                    tick(d.name);
                } else {
                    try (InputStream in = contentResolver.openInputStream(
                            DocumentsContract.buildDocumentUriUsingTree(tree, d.id))) {
                        copy(in, out, d.name);
                    }
                }
                // Runs whether the .exe was copied or reused. On a mismatch the file is deleted,
                // so installed() reports false and the next import copies it again.
                if (d == exe) {
                    String sha = sha256(out);
                    if (!sha.equals(EXE_SHA256)) {
                        //noinspection ResultOfMethodCallIgnored
                        out.delete();
                        return new Result(false,
                                "Diese Mewgenics.exe stammt aus einer anderen Spielversion ("
                                        + "SHA-256 " + sha.substring(0, 12) + "…). Der Port "
                                        + "wurde aus der Version "
                                        + EXE_SHA256.substring(0, 12) + "… übersetzt.");
                    }
                }
            }
            return new Result(true,
                    String.format(Locale.ROOT, "Import fertig: %.2f GB.", total / 1e9));
        } catch (Exception e) {
            return new Result(false, "Import fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Shared progress state: t0 is the start time, done and total are byte counts, and lastUi is
     * the time of the last progress report.
     */
    private long t0, done, total, lastUi;

    private void copy(InputStream in, File out, String name) throws IOException {
        // Data goes to a .part file and only reaches the final name once it is complete, so the
        // size check in importTree never sees a partial file under the final name.
        File part = new File(out.getPath() + ".part");
        //noinspection ResultOfMethodCallIgnored
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(part)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancelled) {
                    throw new IOException("abgebrochen");
                }
                os.write(buf, 0, n);
                done += n;
                tick(name);
            }
        }
        // renameTo can fail when the target already exists, so the old file is deleted and the
        // rename is tried once more before giving up.
        if (!part.renameTo(out)) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            if (!part.renameTo(out)) {
                throw new IOException("kann nicht schreiben: " + out);
            }
        }
    }

    private void tick(String name) {
        long now = System.nanoTime();
        // Reports at most once every 200 ms, but always once done reaches total, so the final
        // state is never dropped.
        if (now - lastUi < 200_000_000L && done < total) {
            return;
        }
        lastUi = now;
        double secs = (now - t0) / 1e9;
        // The rate stays 0 for the first half second; after that, 600,000,000 bytes in 2 s gives
        // 300,000,000 bytes per second.
        progress.update(name, done, total, secs > 0.5 ? (long) (done / secs) : 0);
    }

    /**
     * Scans the root at depth 0 and descends while depth < 2, so folders at depths 0, 1 and 2 are
     * listed and deeper ones are skipped. A null cursor leaves out unchanged. Only non-directories
     * whose names pass wanted are added.
     */
    private List<Doc> list(Uri tree, String id, int depth, List<Doc> out) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
        try (Cursor c = contentResolver.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (c == null) {
                return out;
            }
            while (c.moveToNext()) {
                String docId = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    if (depth < 2) {
                        list(tree, docId, depth + 1, out);
                    }
                } else if (wanted(name)) {
                    Doc d = new Doc();
                    d.id = docId;
                    d.name = name;
                    // A provider that gives no size yields 0.
                    d.size = c.isNull(3) ? 0 : c.getLong(3);
                    out.add(d);
                }
            }
        }
        return out;
    }

    private static String canonical(String name) {
        // Maps any casing to the on-disk name; every name other than the .exe becomes the .gpak,
        // which holds because callers pass only names accepted by wanted.
        return name.equalsIgnoreCase("Mewgenics.exe") ? "Mewgenics.exe" : "resources.gpak";
    }

    /**
     * One matching document: its provider id, its display name as listed, and its reported size.
     */
    private static final class Doc {
        String id;
        String name;
        long size;
    }
}
