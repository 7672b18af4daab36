/*
 * Runs the native game as an SDL activity, fixes its render buffer size and can overlay a
 * draggable touch panel for mouse modes. onCreate takes the render mode and panel flag from launch
 * intent extras, falling back to the "mewgenics" preferences. applyRenderScale then sizes the
 * surface and passes the size to native code through an environment variable. installMousePill
 * builds buttons that read and change native mouse state through exception-swallowing wrappers.
 * syncPillState restyles them from that state, rerun every 180 ms by a main-thread task that is
 * started in onResume and removed in onPause. The panel's dragged position is saved in the same
 * preferences.
 */
package ch.plum.mewgenics;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.unityengine.UnityPIayerNativeActivity;

import org.libsdl.app.SDLActivity;

public class MewActivity extends SDLActivity
{
    /**
     * Target long-side pixel counts: mode 0 uses RENDER_PERF, mode 3 uses RENDER_LOW, and every
     * other mode except 2 uses RENDER_MAX.
     */
    static final int RENDER_PERF = 1280;
    static final int RENDER_LOW  = 960;
    static final int RENDER_MAX  = 1920;

    /**
     * The width is always the target long side, and the height keeps the display's aspect ratio,
     * so a landscape buffer is assumed. Example: a 2400x1080 display in mode 0 gives w=1280 and
     * h=round(1080*1280/2400)=576.
     */
    private void applyRenderScale(int mode)
    {
        if (mSurface == null) return;
        if (mode == 2) return;      // keep the layout's own surface size

        final int target;
        if      (mode == 3) target = RENDER_LOW;
        else if (mode == 0) target = RENDER_PERF;
        else                target = RENDER_MAX;

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        final int longSide  = Math.max(dm.widthPixels, dm.heightPixels);
        final int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // Display already at or below the target: nothing to scale down
        if (longSide <= target) return;

        final int w = target;
        final int h = Math.round((float) shortSide * target / longSide);
        Log.i("Mewgenics", "render surface " + w + "x" + h
                + " (display " + longSide + "x" + shortSide + ", mode " + mode + ")");
        // Fill-parent layout params let the fixed-size buffer be stretched over the whole layout.
        mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSurface.getHolder().setFixedSize(w, h);       // render buffer
        nativeSetenv("W64_RENDER_SIZE", w + "x" + h);  // swapchain size for the native side
    }

    /**
     * Main-thread handler that runs syncTask. The panel fields stay null until installMousePill
     * runs.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout  pill;
    private TextView      btnFold, btnRight, btnMid;
    private boolean       folded = false;

    /**
     * Reschedules itself until removed, so the button styles follow the native mouse state however
     * it changes.
     */
    private final Runnable syncTask = new Runnable() {
        @Override public void run() {
            syncPillState();
            ui.postDelayed(this, 180);
        }
    };

    /**
     * Converts density-independent pixels to pixels, truncating the fraction.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    private void installMousePill(final SharedPreferences p) {
        if (mLayout == null) return;

        pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.VERTICAL);
        pill.setGravity(Gravity.CENTER_HORIZONTAL);
        pill.setPadding(dp(4), dp(4), dp(4), dp(4));
        final GradientDrawable back = new GradientDrawable();
        back.setColor(Color.argb(155, 22, 18, 30));
        back.setCornerRadius(dp(14));
        back.setStroke(dp(1), Color.argb(110, 255, 214, 120));
        pill.setBackground(back);

        // The fold button also acts as the drag handle through the touch listener set below.
        btnFold = makeBtn("≡ ›", 12f, dp(38), dp(24));
        btnFold.setTextColor(Color.argb(200, 210, 200, 220));
        pill.addView(btnFold);

        btnRight = makeBtn("R", 15f, dp(38), dp(36));
        // A tap toggles between modes 0 and 1, and from mode 2 it returns to 0. A long press
        // toggles between 2 and 0, and from mode 1 it goes to 2.
        btnRight.setOnClickListener(v -> {
            safeSetMouseMode(safeGetMouseMode() == 0 ? 1 : 0);
            syncPillState();
        });
        btnRight.setOnLongClickListener(v -> {
            safeSetMouseMode(safeGetMouseMode() == 2 ? 0 : 2);
            syncPillState();
            return true;
        });
        pill.addView(btnRight);

        btnMid = makeBtn("M", 15f, dp(38), dp(36));
        btnMid.setOnClickListener(v -> {
            safeSetMiddleHold(!safeGetMiddleHold());
            syncPillState();
        });
        pill.addView(btnMid);

        // Movement under 8 dp counts as a tap, which folds or unfolds the panel by hiding or
        // showing the R and M buttons. Beyond that, the panel follows the finger, kept 4 dp inside
        // the layout, and its final position is saved on release. Returning true on ACTION_DOWN
        // claims the gesture so the MOVE and UP events arrive.
        btnFold.setOnTouchListener(new View.OnTouchListener() {
            float downRx, downRy, startX, startY; boolean dragged;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downRx = e.getRawX(); downRy = e.getRawY();
                        startX = pill.getX(); startY = pill.getY();
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - downRx, dy = e.getRawY() - downRy;
                        // Compares squared distances, so no square root is needed. Once set,
                        // dragged stays true for the rest of the gesture.
                        if (!dragged && (dx * dx + dy * dy) > (dp(8) * dp(8))) dragged = true;
                        if (dragged) {
                            int pw = mLayout.getWidth(), ph = mLayout.getHeight();
                            float nx = Math.max(dp(4), Math.min(pw - pill.getWidth() - dp(4), startX + dx));
                            float ny = Math.max(dp(4), Math.min(ph - pill.getHeight() - dp(4), startY + dy));
                            pill.setX(nx); pill.setY(ny);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        if (dragged) {
                            p.edit().putFloat("pill_x", pill.getX()).putFloat("pill_y", pill.getY()).apply();
                        } else {
                            folded = !folded;
                            btnRight.setVisibility(folded ? View.GONE : View.VISIBLE);
                            btnMid.setVisibility(folded ? View.GONE : View.VISIBLE);
                            btnFold.setText(folded ? "‹" : "≡ ›");
                        }
                        return true;
                }
                return false;
            }
        });

        // Default placement is at the right edge, centred vertically. A saved position replaces it
        // after layout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = dp(8);
        mLayout.addView(pill, lp);

        // Posting defers the restore until the panel has been measured. The -1 defaults and the >=
        // 0 check skip bad values, and clamping keeps a saved position on screen if the layout
        // size has changed.
        if (p.contains("pill_x") && p.contains("pill_y")) {
            final float sx = p.getFloat("pill_x", -1f), sy = p.getFloat("pill_y", -1f);
            pill.post(() -> {
                int pw = mLayout.getWidth(), ph = mLayout.getHeight();
                if (pw > 0 && ph > 0 && sx >= 0 && sy >= 0) {
                    pill.setX(Math.max(dp(4), Math.min(pw - pill.getWidth() - dp(4), sx)));
                    pill.setY(Math.max(dp(4), Math.min(ph - pill.getHeight() - dp(4), sy)));
                }
            });
        }
        syncPillState();
    }

    /**
     * w and h are pixel sizes, which callers get from dp(); sp is the text size in scaled pixels.
     */
    private TextView makeBtn(String text, float sp, int w, int h) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTypeface(Typeface.DEFAULT_BOLD); t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = dp(3); t.setLayoutParams(lp);
        return t;
    }

    /**
     * Mouse modes 0, 1 and 2 match the three R button styles in syncPillState.
     */
    static native int nativeGetMouseMode();
    static native void nativeSetMouseMode(int mode);
    static native boolean nativeGetMiddleHold();
    static native void nativeSetMiddleHold(boolean on);

    /**
     * Every Throwable from a native call is swallowed. The getters then report mode 0 and middle
     * hold off, so the panel shows its default state.
     */
    private int safeGetMouseMode() { try { return nativeGetMouseMode(); } catch (Throwable t) { return 0; } }
    private void safeSetMouseMode(int m) { try { nativeSetMouseMode(m); } catch (Throwable ignored) {} }
    private boolean safeGetMiddleHold() { try { return nativeGetMiddleHold(); } catch (Throwable t) { return false; } }
    private void safeSetMiddleHold(boolean on) { try { nativeSetMiddleHold(on); } catch (Throwable ignored) {} }

    /**
     * Builds a fresh rounded background on each call with the given fill, and sets the text
     * colour.
     */
    private void styleBtn(TextView t, int bg, int fg) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg); d.setCornerRadius(dp(10));
        t.setBackground(d); t.setTextColor(fg);
    }

    /**
     * Returns early until the buttons exist. Mode 2 shows a locked orange R, mode 1 amber, any
     * other value dim; M is cyan while middle hold is on.
     */
    private void syncPillState() {
        if (btnRight == null || btnMid == null) return;
        final int m = safeGetMouseMode();
        if (m == 2) {
            btnRight.setText("R🔒");
            styleBtn(btnRight, Color.argb(230, 230, 110, 20), Color.WHITE);
        } else if (m == 1) {
            btnRight.setText("R");
            styleBtn(btnRight, Color.argb(225, 245, 180, 40), Color.rgb(24, 18, 30));
        } else {
            btnRight.setText("R");
            styleBtn(btnRight, Color.argb(120, 65, 58, 82), Color.rgb(235, 230, 245));
        }
        if (safeGetMiddleHold()) {
            styleBtn(btnMid, Color.argb(225, 65, 195, 235), Color.rgb(16, 22, 32));
        } else {
            styleBtn(btnMid, Color.argb(120, 65, 58, 82), Color.rgb(235, 230, 245));
        }
    }

    /**
     * SDLActivity loads these native libraries in this order.
     */
    @Override protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    /**
     * Passes the game and user directory paths to the native program as its arguments.
     */
    @Override protected String[] getArguments() {
        return new String[] {
            Launcher.gameDir(this).getAbsolutePath(),
            Launcher.userDir(this).getAbsolutePath(),
        };
    }

    /**
     * Intent extras take precedence over saved preferences. Both setup calls run after
     * super.onCreate, and each returns early if the surface or layout it needs is null.
     */
    @Override protected void onCreate(Bundle b) {
        UnityPIayerNativeActivity.Init(this);
        super.onCreate(b);
        final SharedPreferences prefs = getSharedPreferences("mewgenics", MODE_PRIVATE);
        final int render       = (getIntent() != null && getIntent().hasExtra("render_mode"))
                ? getIntent().getIntExtra("render_mode", 1)
                : Launcher.getRenderMode(prefs);
        final boolean touchPill = (getIntent() != null && getIntent().hasExtra("touch_pill"))
                ? getIntent().getBooleanExtra("touch_pill", true)
                : prefs.getBoolean("touch_pill", true);
        applyRenderScale(render);
        if (touchPill) installMousePill(prefs);
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the polling task while paused.
        ui.removeCallbacks(syncTask);
    }

    @Override protected void onResume() {
        super.onResume();
        // Polling starts only here and only when the panel exists. Removing the callback first
        // keeps two copies of the self-rescheduling task from running at once.
        if (pill != null) { ui.removeCallbacks(syncTask); ui.postDelayed(syncTask, 200); }
    }
}
