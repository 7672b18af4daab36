/*
 * Builds the start screen in code: a status line, a progress bar, play and import buttons, a
 * full-resolution checkbox, and help text listing the data paths. Game data is looked up first in
 * the import directory and then in the OBB directory; refresh enables Play only when both files
 * are present. An import picks a folder with ACTION_OPEN_DOCUMENT_TREE, runs GameImporter on a
 * background thread, and posts progress and the final result through the main-looper Handler ui.
 * The importer field is non-null only while an import runs, and onResume uses it to avoid
 * overwriting progress text.
 */
package ch.plum.mewgenics;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public class Launcher extends Activity {

    /**
     * Request code that ties onActivityResult back to pickFolder.
     */
    private static final int PICK_FOLDER = 1;
    /**
     * Preference file name, also read by MewActivity.
     */
    static final String PREFS = "mewgenics";
    /** Render at full screen resolution instead of capping at RENDER_MAX (sharper, slower). */
    static final String PREF_FULL_RES = "full_res";

    /** MewActivity's render mode from the checkbox: 2 keeps the full surface, 1 caps it. */
    static int getRenderMode(SharedPreferences p) {
        return p.getBoolean(PREF_FULL_RES, false) ? 2 : 1;
    }

    /**
     * Posts work from the import thread onto the main thread, where views may be touched.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status;
    private ProgressBar bar;
    private Button play;
    private Button importBtn;
    /**
     * Set when an import starts and cleared on the main thread when it ends.
     */
    private GameImporter importer;

    /**
     * Converts dp to pixels for this display, truncating to int.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /** Directory holding Mewgenics.exe + resources.gpak (user import or OBB directory). */
    static File gameDir(Activity a) {
        // Prefers the import directory when it is complete and otherwise uses the OBB directory.
        // If neither is complete it still returns the import directory, so callers always get a
        // directory.
        File imported = importDir(a);
        if (GameImporter.installed(imported)) return imported;
        File obb = obbDir(a);
        if (obb != null && GameImporter.installed(obb)) return obb;
        return imported;
    }

    static File importDir(Activity a) {
        return new File(a.getExternalFilesDir(null), "game");
    }

    static File obbDir(Activity a) {
        return a.getObbDir();
    }

    static File userDir(Activity a) {
        return new File(a.getExternalFilesDir(null), "user");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start into an existing task just returns to that task.
        if (!isTaskRoot()
                && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }
        // Created up front so the paths shown in the help text already exist for copying over USB.
        importDir(this).mkdirs();
        userDir(this).mkdirs();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(32), dp(28), dp(32), dp(28));
        root.setBackgroundColor(Color.rgb(24, 18, 30));

        TextView title = new TextView(this);
        title.setText("MEWGENICS");
        title.setTextColor(Color.rgb(255, 214, 120));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("Statische Rekompilierung für Android");
        sub.setTextColor(Color.rgb(190, 180, 200));
        sub.setPadding(0, 0, 0, dp(20));
        root.addView(sub);

        status = new TextView(this);
        status.setTextColor(Color.rgb(230, 230, 235));
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        status.setPadding(0, 0, 0, dp(12));
        root.addView(status);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 0 to 1000 lets progress be shown in tenths of a percent.
        bar.setMax(1000);
        bar.setVisibility(View.GONE);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(14)));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(16), 0, 0);

        play = new Button(this);
        play.setText("Spielen");
        play.setOnClickListener(v -> startGame());
        row.addView(play);

        importBtn = new Button(this);
        importBtn.setText("Spieldaten importieren (Ordner wählen)");
        importBtn.setOnClickListener(v -> pickFolder());
        row.addView(importBtn);
        root.addView(row);

        // Resolution toggle, read by MewActivity when the game starts.
        CheckBox fullRes = new CheckBox(this);
        fullRes.setText("Volle Bildschirmauflösung (schärfer, aber langsamer;"
                + " sonst max. " + MewActivity.RENDER_MAX + " px Breite)");
        fullRes.setTextColor(Color.rgb(230, 230, 235));
        fullRes.setPadding(dp(4), dp(12), 0, 0);
        // The checkbox mirrors the stored preference, and each change is written back at once with
        // apply, which persists asynchronously.
        fullRes.setChecked(getSharedPreferences(PREFS, MODE_PRIVATE)
                .getBoolean(PREF_FULL_RES, false));
        fullRes.setOnCheckedChangeListener((b, on) ->
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putBoolean(PREF_FULL_RES, on).apply());
        root.addView(fullRes);

        TextView help = new TextView(this);
        help.setTextColor(Color.rgb(160, 150, 170));
        help.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        help.setPadding(0, dp(20), 0, 0);
        help.setText("Benötigt werden Mewgenics.exe und resources.gpak (etwa 5,1 GB)"
                + " aus deiner eigenen Steam-Installation. Entweder über „Spieldaten"
                + " importieren“ den Mewgenics-Ordner wählen, beide Dateien per USB nach\n"
                + importDir(this).getAbsolutePath() + "\nkopieren, oder die Zusatzdateien"
                + " in Plum Hub laden (landen in\n"
                + (obbDir(this) != null ? obbDir(this).getAbsolutePath()
                : "Android/obb/ch.plum.mewgenics") + ").\n\n"
                + "Spielstände: " + userDir(this).getAbsolutePath());
        root.addView(help);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(Color.rgb(24, 18, 30));
        sv.addView(root);
        setContentView(sv);

        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh the state, but leave the UI alone while an import is running.
        if (play != null && importer == null) refresh();
    }

    private void refresh() {
        // Picks the wording from whether gameDir resolved to the import directory.
        boolean ok = GameImporter.installed(gameDir(this));
        play.setEnabled(ok);
        if (ok) {
            File gpak = new File(gameDir(this), "resources.gpak");
            status.setText(String.format(Locale.ROOT,
                    "Spieldaten gefunden (resources.gpak %.2f GB, %s).",
                    gpak.length() / 1e9,
                    gameDir(this).equals(importDir(this))
                            ? "importiert" : "von Plum Hub"));
        } else {
            status.setText("Noch keine Spieldaten. Bitte importieren.");
        }
    }

    private void pickFolder() {
        startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, a cancelled picker and an empty result.
        if (req != PICK_FOLDER || res != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri tree = data.getData();
        // Both buttons stay disabled until the import thread posts its result.
        play.setEnabled(false);
        importBtn.setEnabled(false);
        bar.setVisibility(View.VISIBLE);
        importer = new GameImporter(getContentResolver(), importDir(this),
                (file, done, total, bps) -> ui.post(() -> {
                    // Per mille of bytes copied; for example, 2.55e9 of 5.1e9 bytes gives 500. A
                    // total of 0 shows an empty bar.
                    bar.setProgress(total > 0 ? (int) (1000 * done / total) : 0);
                    status.setText(String.format(Locale.ROOT,
                            "Kopiere %s … %.2f / %.2f GB%s", file,
                            done / 1e9, total / 1e9,
                            bps > 0 ? String.format(Locale.ROOT, " (%.0f MB/s)",
                                    bps / 1e6) : ""));
                }));
        // Runs importTree off the main thread, since it copies gigabytes.
        new Thread(() -> {
            GameImporter.Result r = importer.importTree(tree);
            ui.post(() -> {
                // Cleared before refresh, so later onResume calls refresh the screen again.
                importer = null;
                bar.setVisibility(View.GONE);
                importBtn.setEnabled(true);
                // refresh sets a status text, and the lines below then replace it with the import
                // result.
                refresh();
                // The result must succeed and the files must be found again through gameDir before
                // the screen reports ready to play.
                if (r.ok && GameImporter.installed(gameDir(this))) {
                    status.setText(r.message + " Bereit zum Spielen.");
                } else {
                    status.setText(r.message);
                }
            });
        }, "import").start();
    }

    private void startGame() {
        startActivity(new Intent(this, MewActivity.class));
    }

}
