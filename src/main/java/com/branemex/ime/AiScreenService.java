/*
 * The accessibility service that the user enables so the keyboard can read the screen. The
 * keyboard calls only its static methods: whether it is connected, the text rows of the active
 * window and a screenshot. It holds its connected instance the way BranemexIME holds SELF.
 */
package com.branemex.ime;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AiScreenService extends AccessibilityService {

    interface GrabCB { void done(ArrayList<String> texts); }

    interface ShotCB { void done(Bitmap bmp); }

    private static WeakReference<AiScreenService> SELF = new WeakReference<>(null);
    /** The latest text the keyboard wrote or found in the field, so grab can leave it out. */
    private static volatile String echo = null;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        SELF = new WeakReference<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (SELF.get() == this) SELF.clear();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (SELF.get() == this) SELF.clear();
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

    static boolean ready() { return SELF.get() != null; }

    static String diag() {
        return (ready() ? "读屏已连接" : "读屏未连接：请在系统「无障碍」设置里打开 Branemex 读屏")
                + (Build.VERSION.SDK_INT >= 30 ? "；可以截屏" : "；这个系统版本不能截屏（需要 Android 11）");
    }

    /** Remembers the keyboard's own text; empty text forgets it. */
    static void noteSelfEcho(String text) {
        echo = TextUtils.isEmpty(text) ? null : text;
    }

    /** Text rows of the active window in tree order, less the noted echo; null when not connected. */
    static void grab(GrabCB cb) {
        AiScreenService s = SELF.get();
        if (s == null) { cb.done(null); return; }
        ArrayList<String> rows = new ArrayList<>();
        AccessibilityNodeInfo root = s.getRootInActiveWindow();
        if (root != null) collect(root, rows);
        cb.done(VisionClient.dropInput(rows, echo));
    }

    private static void collect(AccessibilityNodeInfo node, ArrayList<String> rows) {
        CharSequence t = node.getText();
        if (t != null && t.toString().trim().length() > 0) rows.add(t.toString().trim());
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) collect(child, rows);
        }
    }

    /** A software copy of a screenshot of the default display; null when not possible. */
    static void shot(final ShotCB cb) {
        AiScreenService s = SELF.get();
        if (s == null || Build.VERSION.SDK_INT < 30) { cb.done(null); return; }
        try {
            s.takeScreenshot(Display.DEFAULT_DISPLAY, s.getMainExecutor(), new TakeScreenshotCallback() {
                @Override public void onSuccess(ScreenshotResult result) {
                    Bitmap soft = null;
                    HardwareBuffer hb = result.getHardwareBuffer();
                    try {
                        Bitmap hw = Bitmap.wrapHardwareBuffer(hb, result.getColorSpace());
                        if (hw != null) soft = hw.copy(Bitmap.Config.ARGB_8888, false);
                    } catch (Throwable ignored) {
                    } finally {
                        hb.close();
                    }
                    cb.done(soft);
                }

                @Override public void onFailure(int errorCode) { cb.done(null); }
            });
        } catch (Throwable t) {
            cb.done(null);
        }
    }
}
