/*
 * The start: Robolectric hosts the keyboard the way Android would, and each line of standard
 * input is a call that the page makes on window.BranemexHost ("commit 你好", "aiReply a|b|c|d|e").
 * Three lines do the rest of the host's part: "screen row1|row2" gives the active window those
 * rows, "clip text" fills the clipboard, "field none|send|search|go" starts input on a new field.
 * Tests use the same host through open(), call() and page().
 */
package com.branemex.ime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Keyboard {

    /** Bridge calls that answer the page from a worker thread. */
    private static final List<String> WORKER = Arrays.asList("aiReply", "testKey", "senseHide");

    BranemexIME ime;
    AiScreenService acc;
    WebView web;
    Object bridge;
    EditText field;
    private Activity activity;

    public static void main(String[] args) {
        for (Failure f : JUnitCore.runClasses(Keyboard.class).getFailures()) {
            System.out.println("error: " + f.getTrace());
        }
        // Robolectric's looper thread outlives the session and would keep exec:java waiting.
        System.exit(0);
    }

    /** Creates both services, the input view, and input on a plain field. */
    Keyboard open() {
        ime = Robolectric.setupService(BranemexIME.class);
        acc = Robolectric.setupService(AiScreenService.class);
        acc.onServiceConnected();
        web = (WebView) ((ViewGroup) ime.onCreateInputView()).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("BranemexHost");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field(EditorInfo.IME_ACTION_NONE);
        return this;
    }

    void field(int action) {
        field = new EditText(activity);
        // Single-line, so that TextView does not add IME_FLAG_NO_ENTER_ACTION as for multi-line text.
        field.setSingleLine();
        field.setImeOptions(action);
        activity.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        ime.onStartInputView(info, false);
    }

    void screen(String... rows) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String r : rows) {
            AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
            n.setText(r);
            shadowOf(root).addChild(n);
        }
        shadowOf(acc).setRootInActiveWindow(root);
    }

    /** Calls a Bridge method as the page would; string arguments become ints where it takes one. */
    Object call(String name, String... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Object[] a = new Object[args.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
            }
            m.setAccessible(true);
            return m.invoke(bridge, a);
        }
        throw new IllegalArgumentException("no Bridge method " + name + " with " + args.length + " arguments");
    }

    /** Runs the main looper for the given time and returns the script the page was given, or null. */
    String page(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        String s = shadowOf(web).getLastEvaluatedJavascript();
        ReflectionHelpers.setField(shadowOf(web), "lastEvaluatedJavascript", null);
        return s;
    }

    /** Runs the main looper until the page gets a script or 15 s pass. */
    String await() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        String s;
        while ((s = page(100)) == null && System.currentTimeMillis() < end) Thread.sleep(20);
        return s;
    }

    @Test
    public void session() throws Exception {
        open();
        System.out.println("page: " + page(0));
        Application app = RuntimeEnvironment.getApplication();
        int height = web.getLayoutParams().height;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            int sp = line.indexOf(' ');
            String name = sp < 0 ? line.trim() : line.substring(0, sp);
            String[] args = sp < 0 ? new String[0] : line.substring(sp + 1).replace("\\n", "\n").split("\\|", -1);
            try {
                if (name.equals("screen")) {
                    screen(args);
                } else if (name.equals("clip")) {
                    ((ClipboardManager) ime.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("", args[0]));
                } else if (name.equals("field")) {
                    int action = Arrays.asList("none", "go", "search", "send").indexOf(args[0]);
                    if (action < 0) throw new IllegalArgumentException("field none|send|search|go");
                    field(action + 1);
                } else {
                    Object r = call(name, args);
                    if (r != null) System.out.println("returned: " + r);
                }
            } catch (Exception e) {
                Throwable t = e.getCause() != null ? e.getCause() : e;
                System.out.println("error: " + t);
                continue;
            }
            String s = WORKER.contains(name) ? await() : page(2000);
            if (s != null) System.out.println("page: " + s);
            System.out.println("field: " + field.getText());
            if (web.getLayoutParams().height != height) {
                height = web.getLayoutParams().height;
                System.out.println("height: " + height);
            }
            for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + it.getAction() + " " + it.getData());
            }
        }
    }
}
