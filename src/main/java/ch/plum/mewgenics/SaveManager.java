/*
 * Copies save slots of the game in and out through Android content URIs. Export streams one slot
 * file to a chosen URI. Import checks the SQLite header and copies the source into a staging file
 * next to the slot. It then edits that copy with SQLiteDatabase, backs up the old slot, deletes
 * journal side files and renames the staging file over the slot. Every operation resolves slot
 * files under one directory keyed by STEAM_ID, and the outcome comes back as a Result with a
 * localized message instead of an exception.
 */
package ch.plum.mewgenics;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Mewgenics savegame in-/export — atomarer Austausch neuer Slot,
 * alter Slot als Backup sichergestellt, und {@code properties.owner_steamid}
 * auf {@link #STEAM_ID} angeglichen.
 * <p>
 * Die Slots liegen unter &lt;App-Datenpfad&gt;/pref/Glaiel Games/Mewgenics/&lt;STEAM_ID&gt;/saves.
 */
final class SaveManager {

    /**
     * Used both in the saves directory path and as the value written into properties.owner_steamid
     * on import, so the two always agree.
     */
    static final String STEAM_ID = "76561197960265729";
    /**
     * The array index is the zero-based slot number passed around as slot, and messages show slot
     * + 1; an index outside 0..2 makes slotFile throw ArrayIndexOutOfBoundsException.
     */
    static final String[] SLOT_FILES = {
            "steamcampaign01.sav", "steamcampaign02.sav", "steamcampaign03.sav"
    };

    /**
     * Outcome of an export or import; message is already localized text ready for display.
     */
    static final class Result {
        final boolean ok;
        final String message;
        Result(boolean ok, String message) { this.ok = ok; this.message = message; }
    }

    /**
     * Only builds the path; no directory is created here.
     */
    static File savesDir(File appDataDir) {
        return new File(appDataDir, "pref/Glaiel Games/Mewgenics/" + STEAM_ID + "/saves");
    }

    static File slotFile(File appDataDir, int slot) {
        return new File(savesDir(appDataDir), SLOT_FILES[slot]);
    }

    /** Aktuell im Slot liegende Datei des echten Spiels (nur zum Anzeigen). */
    static String slotSummary(Context context, File appDataDir, int slot) {
        File f = slotFile(appDataDir, slot);
        // A missing file and a zero-length file both count as an empty slot.
        if (!f.isFile() || f.length() == 0) {
            return context.getString(R.string.save_slot_empty, slot + 1);
        }
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM. HH:mm", Locale.getDefault());
        return context.getString(
                R.string.save_slot_info,
                slot + 1,
                Math.max(1.0, f.length() / 1024.0),
                fmt.format(new Date(f.lastModified())));
    }

    /** Alle drei Slots in einer Zeile. */
    static String allSlotsSummary(Context context, File appDataDir) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < SLOT_FILES.length; i++) {
            // The separator goes between entries only, never before the first one.
            if (i > 0) s.append("  ·  ");
            s.append(slotSummary(context, appDataDir, i));
        }
        return s.toString();
    }

    /** 01/02/03 aus einem Dateinamen wie savegame-2.sav erraten, sonst Slot 1. */
    static int guessSlot(String filename) {
        // Null and unmatched names fall back to index 0, the first slot.
        if (filename == null) return 0;
        String lower = filename.toLowerCase(Locale.ROOT);
        // "3" is tested before "2", so a name like "slot02_03.sav" maps to index 2;
        // "savegame-2.sav" fails this line and matches the next one through its "2.sav" ending,
        // giving index 1.
        if (lower.contains("03") || lower.contains("slot3") || lower.endsWith("3.sav")) return 2;
        if (lower.contains("02") || lower.contains("slot2") || lower.endsWith("2.sav")) return 1;
        return 0;
    }

    /** Anzeigename per _display_name, sonst letztes Pfadsegment (best effort). */
    static String displayName(ContentResolver cr, Uri uri) {
        // The provider may fail, return no cursor or return an empty name; any exception is
        // swallowed and the code falls back to the last URI path segment, then to "save.sav".
        try (Cursor c = cr.query(uri, new String[]{"_display_name"},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.isEmpty()) return n;
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "save.sav" : last;
    }

    static Result exportSave(Context context, ContentResolver cr, File appDataDir, int slot, Uri targetUri) {
        File src = slotFile(appDataDir, slot);
        // An empty slot is rejected before openOutputStream is called, so the target URI is never
        // opened.
        if (!src.isFile() || src.length() == 0) {
            return new Result(false, context.getString(R.string.status_slot_empty, slot + 1));
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = cr.openOutputStream(targetUri)) {
            // The input stream is still closed by try-with-resources on this early return.
            if (out == null) {
                return new Result(false, context.getString(R.string.save_err_write));
            }
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return new Result(true, context.getString(R.string.save_export_ok, slot + 1,
                    src.getName()));
        } catch (Exception e) {
            // Any failure, including from openOutputStream, becomes a failed Result that carries
            // the exception message.
            return new Result(false, context.getString(R.string.save_export_failed, e.getMessage()));
        }
    }

    static Result importSave(Context context, ContentResolver cr, Uri sourceUri, File appDataDir, int slot) {
        File saves = savesDir(appDataDir);
        //noinspection ResultOfMethodCallIgnored
        saves.mkdirs();

        File target = slotFile(appDataDir, slot);
        // Staging in the same directory as the target keeps the later renameTo within one
        // filesystem.
        File stage = new File(saves, target.getName() + ".import_tmp");

        try {
            // 1) kopieren + einfacher "ist das überhaupt eine SQLite-DB"-Pre-Check.
            try (InputStream in = cr.openInputStream(sourceUri)) {
                if (in == null) return new Result(false, context.getString(R.string.save_err_open));
                byte[] head = new byte[16];
                // A single read may return fewer than 16 bytes, so readFully loops until the
                // header is filled or the stream ends.
                int got = readFully(in, head);
                byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
                // got < 16 catches sources shorter than the header; magic is the 16-byte SQLite 3
                // header, including its trailing NUL.
                if (got < 16 || !bytesEqual(head, magic)) {
                    return new Result(false, context.getString(R.string.save_err_not_sqlite));
                }
                try (FileOutputStream out = new FileOutputStream(stage)) {
                    // The header bytes were already taken from the stream, so they are written
                    // first to keep the staged copy byte-identical to the source.
                    out.write(head, 0, got);
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                }
            }

            String summary = "";
            // 2) Im Staging-Kandidaten owner_steamid auf die eigene Steam-ID setzen
            //    und den Journal-Modus auf DELETE stellen, bevor die Live-Datei
            //    angefasst wird.
            try {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                        stage.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                try {
                    boolean hasProperties = tableExists(db, "properties");
                    boolean hasCats = tableExists(db, "cats");
                    // A file with neither table is rejected as not a save, and its staging copy is
                    // removed.
                    if (!hasProperties && !hasCats) {
                        stage.delete();
                        return new Result(false, context.getString(R.string.save_err_no_tables));
                    }
                    if (hasProperties) {
                        // INSERT OR REPLACE overwrites an existing owner_steamid row only if key
                        // has a unique constraint; otherwise it adds a row.
                        db.execSQL("INSERT OR REPLACE INTO properties(key, data) VALUES('owner_steamid', ?)",
                                new Object[]{STEAM_ID});
                        summary = context.getString(R.string.save_steamid_aligned);
                    }
                    try (Cursor c = db.rawQuery("PRAGMA journal_mode=DELETE", null)) {
                        c.moveToFirst();
                    }
                } finally {
                    // The database is closed before the file is renamed, so no handle stays open
                    // on it.
                    db.close();
                }
            } catch (Exception e) {
                stage.delete();
                return new Result(false, context.getString(R.string.save_err_db, e.getMessage()));
            }

            // 3) alten Zielslot als Backup sichern, dann atomar austauschen.
            if (target.isFile() && target.length() > 0) {
                File backupDir = new File(saves, "backups");
                //noinspection ResultOfMethodCallIgnored
                backupDir.mkdirs();
                // Second-resolution timestamp; two imports within the same second produce the same
                // backup name, and the later copy overwrites the earlier one.
                String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
                File backup = new File(backupDir, target.getName() + ".pre_import_" + ts + ".sav");
                copyFile(target, backup);
            }
            // SQLite's own WAL-Companion-Dateien dürfen nie hinter der neuen Hauptdatei hängen.
            new File(target.getPath() + "-wal").delete();
            new File(target.getPath() + "-shm").delete();
            new File(target.getPath() + "-journal").delete();
            // The staging copy's side files go too, because opening it with SQLiteDatabase can
            // create them next to it.
            new File(stage.getPath() + "-wal").delete();
            new File(stage.getPath() + "-shm").delete();
            new File(stage.getPath() + "-journal").delete();

            //noinspection ResultOfMethodCallIgnored
            if (!stage.renameTo(target)) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                // The first rename failed, so the old slot is deleted and the rename is retried;
                // from here the previous data survives only in the backup, if there was one.
                if (!stage.renameTo(target)) {
                    //noinspection ResultOfMethodCallIgnored
                    stage.delete();
                    // The staging file is removed so a failed attempt leaves no .import_tmp
                    // behind.
                    return new Result(false, context.getString(R.string.save_err_overwrite));
                }
            }
            return new Result(true, context.getString(R.string.save_import_ok, slot + 1,
                    target.getName(), summary));
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            stage.delete();
            // Catches I/O failures from copying, the header check, backup and stream handling; the
            // staging file is deleted first.
            return new Result(false, context.getString(R.string.save_import_failed, e.getMessage()));
        }
    }

    private static boolean tableExists(SQLiteDatabase db, String name) {
        // Matches only real tables in sqlite_master, not views or indexes.
        try (Cursor c = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{name})) {
            return c.moveToFirst();
        }
    }

    private static boolean bytesEqual(byte[] a, byte[] b) {
        // Arrays of different lengths are unequal without comparing any bytes.
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    /**
     * Returns the number of bytes filled; it is below buf.length only when the stream ended early.
     */
    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n <= 0) break;
            off += n;
        }
        return off;
    }

    /**
     * Overwrites dst if it exists, copying in 64 KiB chunks.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
    }
}
