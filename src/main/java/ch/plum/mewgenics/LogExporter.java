/*
 * Assembles a plain-text diagnostic report and writes it to a document the user picks.
 * buildFullExport joins a settings report, the tail of the main runtime log, stderr.log, up to
 * four extra diagnostic files from the same directory and a recent logcat dump. Each file tail
 * goes through readTailBytes and then collapseTeardownSpam. createExportIntent builds the
 * document-creation request, and the URI it yields is meant for writeToUri along with the report
 * text. readFilteredTail gives a shorter, line-limited view of one file using the same
 * tail-and-collapse steps.
 */
package ch.plum.mewgenics;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class LogExporter {
    /**
     * Byte caps on file tails: 2 MiB for the main log, 256 KiB for stderr.log, half that for each
     * extra diagnostic file, and 256 KiB for readFilteredTail.
     */
    private static final int EXPORT_MAIN_MAX_BYTES = 2048 * 1024;
    private static final int EXPORT_AUX_MAX_BYTES  = 256 * 1024;
    private static final int COPY_TAIL_MAX_BYTES   = 256 * 1024;

    private LogExporter() {}

    static String buildFullExport(String settingsReport, File dir, String diagName) {
        final StringBuilder body = new StringBuilder(64 * 1024);

        body.append(settingsReport);
        // Every section header starts with "\n", so this guarantees one blank line between the
        // settings report and the first header.
        if (!settingsReport.endsWith("\n")) body.append('\n');

        final File main = new File(dir, diagName);
        body.append("\n=== Runtime Log (").append(diagName).append(") ===\n");
        if (main.isFile() && main.length() > 0) {
            // Example: a 5 MiB log gets "[truncated to last 2048 KiB of 5120 KiB]" and only its
            // last 2 MiB are read.
            if (main.length() > EXPORT_MAIN_MAX_BYTES) {
                body.append("[truncated to last ").append(EXPORT_MAIN_MAX_BYTES / 1024)
                    .append(" KiB of ").append(main.length() / 1024).append(" KiB]\n");
            }
            body.append(collapseTeardownSpam(readTailBytes(main, EXPORT_MAIN_MAX_BYTES)));
        } else {
            body.append("(no runtime log yet)\n");
        }

        final File stderr = new File(dir, "stderr.log");
        if (stderr.isFile() && stderr.length() > 0) {
            body.append("\n=== Stderr Log (stderr.log) ===\n");
            body.append(collapseTeardownSpam(readTailBytes(stderr, EXPORT_AUX_MAX_BYTES)));
        }

        // The files arrive newest first, at most four of them, and each is capped at 128 KiB.
        for (File f : findAuxDiagFiles(dir, diagName)) {
            body.append("\n=== Diagnostic File (").append(f.getName()).append(") ===\n");
            body.append(collapseTeardownSpam(readTailBytes(f, EXPORT_AUX_MAX_BYTES / 2)));
        }

        // A failed or empty capture comes back as "", so the logcat section is simply left out.
        final String logcat = captureRecentLogcat(200);
        if (logcat != null && !logcat.isEmpty()) {
            body.append("\n=== Recent Logcat (last 200 lines) ===\n");
            body.append(logcat);
        }
        return body.toString();
    }

    /**
     * Runs logcat in dump mode, which exits after printing the last lines entries, and merges its
     * stderr into the same stream. Reading stops once the buffer passes 64 KiB, so output can run
     * one line past that. Any failure gives "". The finally block destroys the process, which also
     * ends it when reading stopped early or the wait timed out.
     */
    private static String captureRecentLogcat(int lines) {
        Process proc = null;
        try {
            proc = new ProcessBuilder("logcat", "-d", "-t", String.valueOf(lines), "-v", "threadtime")
                .redirectErrorStream(true)
                .start();
            final StringBuilder out = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                String ln;
                while ((ln = br.readLine()) != null) {
                    out.append(ln).append('\n');
                    if (out.length() > 64 * 1024) break;
                }
            }
            // Waits at most two seconds, and the exit status is ignored; the text already read is
            // returned either way.
            proc.waitFor(2, TimeUnit.SECONDS);
            return out.toString();
        } catch (Throwable t) {
            return "";
        } finally {
            if (proc != null) proc.destroy();
        }
    }

    /**
     * Keeps the first two lines of each run of consecutive teardown lines and replaces the rest
     * with a count. Example: five such lines followed by a normal line give two kept lines, then
     * "... [3 repeated teardown lines omitted] ...", then the normal line. Every output line ends
     * with '\n'.
     */
    static String collapseTeardownSpam(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        final String[] lines = raw.split("\n");
        final StringBuilder out = new StringBuilder(raw.length());
        int run = 0;
        for (String ln : lines) {
            if (isTeardownSpamLine(ln)) {
                run++;
                if (run <= 2) out.append(ln).append('\n');
            } else {
                if (run > 2) out.append("... [").append(run - 2).append(" repeated teardown lines omitted] ...\n");
                out.append(ln).append('\n');
                run = 0;
            }
        }
        // Flushes the count for a run that reaches the end of the input.
        if (run > 2) out.append("... [").append(run - 2).append(" repeated teardown lines omitted] ...\n");
        return out.toString();
    }

    /**
     * Suggests the name prefix-log-yyyyMMdd-HHmmss.txt from the current local time; Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    static Intent createExportIntent(String prefix) {
        final String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        final Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, prefix + "-log-" + stamp + ".txt");
        return i;
    }

    /**
     * Looks through the directory's files newest first by modification time. It takes non-empty
     * regular files whose lowercased name starts with "stopdump-" or "crash", equals
     * port-last-trap.txt, or is a .log mentioning dxvk, driver or trap. The main log and
     * stderr.log are skipped because they have their own sections. It stops at four. A missing
     * directory or a failed listing gives an empty list.
     */
    private static List<File> findAuxDiagFiles(File dir, String diagName) {
        final List<File> out = new ArrayList<>();
        if (dir == null || !dir.isDirectory()) return out;
        final File[] kids = dir.listFiles();
        if (kids == null) return out;
        Arrays.sort(kids, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : kids) {
            if (!f.isFile()) continue;
            if (f.length() == 0) continue;
            final String n = f.getName();
            if (n.equals(diagName) || n.equals("stderr.log")) continue;
            final String lower = n.toLowerCase(Locale.ROOT);
            boolean wanted = false;
            if (lower.startsWith("stopdump-")) wanted = true;
            else if (lower.equals("port-last-trap.txt")) wanted = true;
            else if (lower.startsWith("crash")) wanted = true;
            else if (lower.endsWith(".log")
                     && (lower.contains("dxvk") || lower.contains("driver") || lower.contains("trap"))) {
                wanted = true;
            }
            if (wanted) {
                out.add(f);
                if (out.size() >= 4) break;
            }
        }
        return out;
    }

    /**
     * Substring test, so a marker anywhere in the line makes it count as teardown output.
     */
    private static boolean isTeardownSpamLine(String ln) {
        return ln.contains("VirtualFree")
            || ln.contains("DeleteCriticalSection")
            || ln.contains("HeapFree")
            || ln.contains("CloseHandle(")
            || ln.contains("NtClose(");
    }

    /**
     * Reads up to 256 KiB from the end, collapses teardown runs, then keeps only the last lines
     * lines. Example: 500 lines with lines=100 start output at index 400. Zero or negative lines
     * give an empty string.
     */
    static String readFilteredTail(File f, int lines) {
        if (f == null || !f.isFile()) return "(no log yet)\n";
        final String body = collapseTeardownSpam(readTailBytes(f, COPY_TAIL_MAX_BYTES));
        final String[] all = body.split("\n");
        final int from = Math.max(0, all.length - lines);
        final StringBuilder sb = new StringBuilder();
        for (int i = from; i < all.length; i++) sb.append(all[i]).append('\n');
        return sb.toString();
    }

    /**
     * Seeks to len - n and reads the last n bytes. The cast is safe because n never exceeds
     * maxBytes. Any exception becomes a one-line error text, so a caller's section still gets a
     * body.
     */
    private static String readTailBytes(File f, int maxBytes) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            final long len = raf.length();
            final int n = (int) Math.min(len, maxBytes);
            raf.seek(len - n);
            final byte[] buf = new byte[n];
            raf.readFully(buf);
            String s = new String(buf, StandardCharsets.UTF_8);
            // When the read started mid-file, the partial first line is dropped, but only if a
            // newline exists and some text follows it.
            if (len > n) {
                final int nl = s.indexOf('\n');
                if (nl >= 0 && nl + 1 < s.length()) s = s.substring(nl + 1);
            }
            return s.endsWith("\n") ? s : s + "\n";
        } catch (Exception e) {
            return "(read error: " + e.getMessage() + ")\n";
        }
    }

    /**
     * Tries mode "wt" first so an existing document is truncated instead of partly overwritten. If
     * that throws or returns null, it falls back to the default mode. Returns the UTF-8 byte count
     * written. Write errors propagate, while close errors are ignored.
     */
    static long writeToUri(ContentResolver cr, Uri uri, String content)
            throws IOException {
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        OutputStream os = null;
        try {
            try {
                os = cr.openOutputStream(uri, "wt");
            } catch (Exception ignored) {}
            if (os == null) os = cr.openOutputStream(uri);
            if (os == null) throw new IOException("Could not open destination document");
            os.write(bytes);
            os.flush();
            return bytes.length;
        } finally {
            if (os != null) try {
                os.close();
            } catch (IOException ignored) {}
        }
    }
}
