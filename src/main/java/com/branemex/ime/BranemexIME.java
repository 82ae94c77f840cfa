/*
 * Runs a soft keyboard whose whole interface is a local HTML page in a WebView, with this service
 * acting as its host. The page calls the Bridge methods to type, delete, press enter, resize the
 * panel, read the clipboard, and start screen reading or AI reply requests. Each method posts its
 * work to the main-thread handler, or to a worker thread for slow steps. Results go back to the
 * page by evaluating global window functions such as __screenTexts, __aiReplies and __aiError,
 * with every string quoted by jq. The web field exists only after onCreateInputView has run, so
 * every callback that touches the page checks it for null first.
 */
package com.branemex.ime;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BranemexIME extends InputMethodService {

    /** Number of screen rows that is enough to skip the screenshot path. */
    private static final int ENOUGH = 8;
    private static final String TAG = "BranemexIME";
    /**
     * Weak so that this static holder does not keep a destroyed service alive; it starts empty, so
     * current() returns null before onCreate.
     */
    private static WeakReference<BranemexIME> SELF = new WeakReference<>(null);

    /**
     * Returns null before onCreate, after onDestroy, or once the service has been collected.
     */
    static BranemexIME current() { return SELF.get(); }

    /**
     * JavascriptInterface methods run on a WebView background thread rather than the main thread,
     * so every view or InputConnection action is posted through this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private WebView web;
    /**
     * Fallback scale until onCreate reads the real display density; it turns dp and CSS pixels
     * into device pixels throughout.
     */
    private float density = 3f;
    /**
     * Last applied panel height in device pixels; applyHeight compares new requests against it so
     * that tiny changes are skipped.
     */
    private int panelPx = 0;
    private boolean loaded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        SELF = new WeakReference<>(this);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDestroy() {
        // Clears only while the reference still points to this instance, so an older service being
        // destroyed never clears a newer one that already replaced SELF.
        if (SELF.get() == this) SELF.clear();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    /** Quotes a string as a JavaScript string literal. */
    static String jq(String s) {
        StringBuilder b = new StringBuilder();
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
        return b.toString();
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // 主动编辑完整 App 时不铺满，不抢屏。
        return false;
    }

    @Override
    public View onCreateInputView() {
        // The WebView of an earlier input view is released before it is replaced.
        if (web != null) { root.removeView(web); web.destroy(); }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#F5F4EF"));
        // A new WebView is built each time the input view is created, and it replaces the field
        // that all bridge callbacks read.
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setMediaPlaybackRequiresUserGesture(true);
        web.setBackgroundColor(Color.parseColor("#F5F4EF"));
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setLongClickable(false);
        web.setHapticFeedbackEnabled(false);
        // The page sees this object as window.BranemexHost, and only its @JavascriptInterface
        // methods are callable from script.
        web.addJavascriptInterface(new Bridge(), "BranemexHost");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                loaded = true;
                Log.d(TAG, "keyboard page loaded");
            }
        });
        web.loadUrl("file:///android_asset/index.html?ime=1");

        // Initial panel height: 320dp converted to device pixels.
        panelPx = Math.round(320 * density);
        // At density 3 the starting height is 960 px. The view is pinned to the bottom of the root
        // so that applyHeight can later change only its height.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, panelPx, Gravity.BOTTOM);
        root.addView(web, lp);
        return root;
    }
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // Let the page reset its state for the new input field.
        if (web != null) {
            // The existence check and the try/catch mean that a page still loading, or one without
            // __imeReset, causes no script error.
            web.evaluateJavascript("(function(){try{if(window.__imeReset)window.__imeReset();}catch(e){}})();", null);
        }
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
    }

    private void applyHeight(int px) {
        // Clamp to between 44dp and 66% of the screen height; ignore changes under 2px.
        int avail = Math.round(getResources().getDisplayMetrics().heightPixels * 0.66f);
        // The cap is applied before the floor. On a 2400 px tall screen the cap is 1584 px, and at
        // density 3 the floor is 132 px. A request for 961 px while panelPx is 960 is dropped by
        // the 2 px check.
        if (px > avail) px = avail;
        if (px < Math.round(44 * density)) px = Math.round(44 * density);
        if (Math.abs(px - panelPx) < 2) return;
        panelPx = px;
        if (web != null) {
            ViewGroup.LayoutParams lp = web.getLayoutParams();
            // Edits the existing layout params in place and sets them again so that the frame
            // layout measures the view anew.
            if (lp != null) { lp.height = px; web.setLayoutParams(lp); }
        }
    }

    // Methods exposed to the keyboard page as window.BranemexHost.
    private class Bridge {
        @JavascriptInterface
        public void commit(final String text) {
            // Null or empty text returns before anything is posted, so no echo note is recorded
            // either.
            if (TextUtils.isEmpty(text)) return;
            // Remember our own text so the screen reader can tell it apart.
            AiScreenService.noteSelfEcho(text);
            ui.post(new Runnable() { public void run() {
                InputConnection ic = getCurrentInputConnection();
                if (ic == null) return;
                // A cursor position of 1 leaves the cursor just after the committed text.
                ic.commitText(text, 1);
            }});
        }

        @JavascriptInterface
        public void del(final int n) {
            // Delete rune-aware so emoji/astral text doesn't leave a lone high surrogate.
            ui.post(new Runnable() { public void run() {
                InputConnection ic = getCurrentInputConnection();
                if (ic == null) return;
                // Clamps the count to 1..200, so zero or negative counts still delete one
                // character and very large counts stay bounded.
                int q = Math.max(1, Math.min(n, 200));
                for (int i = 0; i < q; i++) {
                    // Each pass looks at the two chars before the cursor and deletes both only
                    // when they form a surrogate pair. For example, with "a😀" and n=1 the pair is
                    // removed and "a" remains. The loop stops early once nothing is left before
                    // the cursor.
                    CharSequence b = ic.getTextBeforeCursor(2, 0);
                    if (b == null || b.length() == 0) break;
                    int cp = (b.length() == 2 && Character.isHighSurrogate(b.charAt(0))
                            && Character.isLowSurrogate(b.charAt(1))) ? 2 : 1;
                    ic.deleteSurroundingText(cp, 0);
                }
            }});
        }

        /** Clears up to 3000 characters before the cursor in the host field. */
        @JavascriptInterface
        public void clearAll() {
            // Notes empty text as the keyboard's own, the same way commit notes typed text, before
            // the field is cleared.
            AiScreenService.noteSelfEcho("");
            ui.post(new Runnable() { public void run() {
                InputConnection ic = getCurrentInputConnection();
                if (ic == null) return;
                // Removes only text before the cursor, at most 3000 chars; anything after the
                // cursor stays.
                CharSequence b = ic.getTextBeforeCursor(3000, 0);
                int n = b == null ? 0 : b.length();
                if (n > 0) ic.deleteSurroundingText(n, 0);
            }});
        }

        @JavascriptInterface
        public void enter() {
            ui.post(new Runnable() { public void run() {
                InputConnection ic = getCurrentInputConnection();
                if (ic == null) return;
                EditorInfo ei = getCurrentInputEditorInfo();
                // Masks the action bits out of imeOptions; without editor info the action counts
                // as 0.
                int action = ei == null ? 0 : (ei.imeOptions & EditorInfo.IME_MASK_ACTION);
                // Fields with no real action, or that ask for no Enter action (multi-line fields),
                // get a raw Enter key down/up pair. Fields that declare an action such as send,
                // search or go get that action through performEditorAction instead.
                if (action == EditorInfo.IME_ACTION_NONE
                        || action == EditorInfo.IME_ACTION_UNSPECIFIED
                        || action == 0
                        || (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                } else {
                    ic.performEditorAction(action);
                }
            }});
        }

        /**
         * The page reports its panel height in CSS pixels; convert to device
         * pixels and resize on the UI thread.
         */
        @JavascriptInterface
        public void height(final int h) {
            // Zero or negative heights are ignored without posting anything.
            if (h <= 0) return;
            // For example, 300 CSS px at density 3 becomes 900 device px before applyHeight clamps
            // it.
            final int px = Math.round(h * density);
            ui.post(new Runnable() { public void run() { applyHeight(px); } });
        }

        /** Hides the keyboard. */
        @JavascriptInterface
        public void hide() {
            ui.post(new Runnable() { public void run() {
                requestHideSelf(0);
            }});
        }

        @JavascriptInterface
        public void paste() {
            // Read the system clipboard and hand its text to the page.
            ui.post(new Runnable() { public void run() {
                // Stays empty when there is no clip or reading throws, so window.__paste always
                // receives a string literal.
                String clip = "";
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (cm != null && cm.hasPrimaryClip()) {
                        ClipData cd = cm.getPrimaryClip();
                        if (cd != null && cd.getItemCount() > 0) {
                            // coerceToText turns non-text items such as URIs or intents into text,
                            // using this service as the context.
                            CharSequence c = cd.getItemAt(0).coerceToText(BranemexIME.this);
                            if (c != null) clip = c.toString();
                        }
                    }
                } catch (Throwable t) { Log.d(TAG, "paste failed: " + t); }
                if (web != null) {
                    web.evaluateJavascript("window.__paste(" + jq(clip) + ")", null);
                }
            }});
        }

        /** Whether the screen-sensing channel is alive. */
        @JavascriptInterface
        public boolean accReady() {
            return AiScreenService.ready();
        }

        /** Status string of the screen-sensing channel. */
        @JavascriptInterface
        public String accDiag() {
            return AiScreenService.diag();
        }

        /** Opens a system settings page.
         *  which='acc' opens Accessibility; anything else opens this app's details page. */
        @JavascriptInterface
        public void accGuide(final String which) {
            ui.post(new Runnable() { public void run() {
                try {
                    Intent it;
                    if ("acc".equals(which)) {
                        it = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    } else {
                        it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.fromParts("package", getPackageName(), null));
                    }
                    // Needed because the activity is started from a service context and not from
                    // an activity.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Throwable ignored) {}
            }});
        }

        /** Hides the keyboard so the host screen is visible, then reads the
         *  screen text first and only falls back to the screenshot+vision path
         *  if that read was thin. */
        @JavascriptInterface
        public void senseHide(final String key, final String ep) {
            ui.post(new Runnable() { public void run() {
                // Captures up to 300 trimmed chars before the cursor as the text currently being
                // typed; it stays empty on any failure or when there is no connection.
                String current = "";
                try {
                    InputConnection ic = getCurrentInputConnection();
                    CharSequence b = ic == null ? null : ic.getTextBeforeCursor(300, 0);
                    if (b != null) current = b.toString().trim();
                } catch (Throwable ignored) {}
                final String inputNow = current;
                // Recorded before hiding, so the typed text is already noted when the screen read
                // runs.
                AiScreenService.noteSelfEcho(inputNow);
                try { requestHideSelf(0); } catch (Throwable ignored) {}
                // The 900 ms wait separates the hide request from the screen read; shortening it
                // risks reading while the keyboard is still on screen.
                ui.postDelayed(new Runnable() { public void run() {
                    grabStart(key, ep, inputNow);
                }}, 900);
            }});
        }

        /**
         * Chooses between the text read and the screenshot path. Reads of at least ENOUGH rows are
         * delivered directly. With fewer rows, the screenshot path runs only when the key has at
         * least 8 non-blank chars and the endpoint is blank or contains the default host. For
         * example, 5 rows with a valid key but a custom endpoint are delivered as they are, and a
         * null read without vision is delivered as null.
         */
        private void grabStart(final String key, final String ep, final String inputNow) {
            AiScreenService.grab(new AiScreenService.GrabCB() {
                public void done(ArrayList<String> seed) {
                    boolean haveKey = key != null && key.trim().length() >= 8;
                    // A blank endpoint means the default bigmodel.cn one.
                    boolean vision = haveKey && (ep == null || ep.trim().length() == 0
                            || ep.indexOf("bigmodel.cn") >= 0);
                    if (seed != null && seed.size() >= ENOUGH) {
                        deliver(seed);
                    } else if (!vision) {
                        deliver(seed);
                    } else {
                        shotRead(key, ep, inputNow);
                    }
                }});
        }

        /**
         * A null bitmap fails at once. Otherwise JPEG encoding and the vision request run on a new
         * thread, and the bitmap is recycled right after encoding, before the network call. The
         * rows from readChat pass through dropInput together with inputNow, and an empty result
         * counts as a failure.
         */
        private void shotRead(final String key, final String ep, final String inputNow) {
            AiScreenService.shot(new AiScreenService.ShotCB() {
                public void done(final Bitmap bmp) {
                    if (bmp == null) {
                        senseFailed("截不了屏（系统版本或权限限制）");
                        return;
                    }
                    new Thread(new Runnable() { public void run() {
                        byte[] jpg = VisionClient.toJpeg(bmp);
                        try { bmp.recycle(); } catch (Throwable ignored) {}
                        if (jpg == null) { senseFailed("截图处理失败"); return; }
                        try {
                            ArrayList<String> chat = VisionClient.dropInput(
                                    VisionClient.readChat(key, ep, jpg), inputNow);
                            if (chat.isEmpty()) { senseFailed("看图没认出聊天内容"); return; }
                            // Called from the worker thread; deliver itself posts the page update
                            // to the main thread.
                            deliver(chat);
                        } catch (Exception e) {
                            senseFailed(e.getMessage() == null ? "看图出错" : e.getMessage());
                        }
                    }}).start();
                }});
        }

        /** The vision read failed: bring the keyboard back and tell the user to
         *  try again on the chat page or type manually. */
        private void senseFailed(final String why) {
            // Asks to show the keyboard again, then waits 300 ms before sending the message to
            // window.__senseErr.
            try { requestShowSelf(0); } catch (Throwable ignored) {}
            ui.postDelayed(new Runnable() { public void run() {
                if (web == null) return;
                web.evaluateJavascript("window.__senseErr("
                        + jq("这次没看清屏幕：" + why + "。回聊天页再点一次嘴替键，或直接在下面手动说") + ")", null);
            }}, 300);
        }

        private void deliver(final ArrayList<String> rows) {
            try { requestShowSelf(0); } catch (Throwable ignored) {}
            // Lists of one or two rows are sent as an empty array, and null is sent as the literal
            // null. So 2 rows give "[]", 0 rows give "[]", and a null read gives null, which lets
            // the page tell a failed read from a thin one.
            final boolean tooFew = rows != null && rows.size() < 3;
            // The 300 ms delay follows the show request before the page is called.
            ui.postDelayed(new Runnable() { public void run() {
                if (web == null) return;
                StringBuilder sb = new StringBuilder("[");
                if (rows != null && !tooFew) {
                    for (int i = 0; i < rows.size(); i++) {
                        if (i > 0) sb.append(',');
                        sb.append(jq(rows.get(i)));
                    }
                }
                sb.append(']');
                web.evaluateJavascript("window.__screenTexts(" + (rows == null ? "null" : sb.toString()) + ")", null);
            }}, 300);
        }

        /** Reads the screen text and delivers it without hiding the keyboard. */
        @JavascriptInterface
        public void sense() {
            // Unlike deliver, this path keeps the keyboard showing, has no minimum row count, and
            // turns a null read into an empty array.
            AiScreenService.grab(new AiScreenService.GrabCB() {
                public void done(final ArrayList<String> texts) {
                    ui.post(new Runnable() { public void run() {
                        if (web == null) return;
                        StringBuilder sb = new StringBuilder("[");
                        if (texts != null) {
                            for (int i = 0; i < texts.size(); i++) {
                                if (i > 0) sb.append(',');
                                sb.append(jq(texts.get(i)));
                            }
                        }
                        sb.append(']');
                        web.evaluateJavascript("window.__screenTexts(" + sb + ")", null);
                    }});
                }});
        }

        /** Asks the AI for reply suggestions on a background thread and
         *  passes the replies or an error message to the page. */
        @JavascriptInterface
        public void aiReply(final String situation, final String key,
                            final String endpoint, final String model,
                            final String mode) {
            new Thread(new Runnable() { public void run() {
                ArrayList<String> out = null;
                String err = null;
                try {
                    // A blank endpoint or model falls back to the built-in default, and non-blank
                    // values are trimmed.
                    String ep = (endpoint == null || endpoint.trim().length() == 0)
                            ? VisionClient.EP : endpoint.trim();
                    String mo = (model == null || model.trim().length() == 0)
                            ? "glm-4-flash" : model.trim();
                    String raw = AiClient.ask(ep, key, mo, situation, mode);
                    // The model says it could not read the conversation.
                    if (raw != null && raw.indexOf("没读到对话") >= 0) {
                        err = "这次没认出对方在说什么——把最新几条消息露在屏幕上，再点一次嘴替键";
                    } else {
                        out = AiClient.parse(raw);
                        // An empty parse is reported as an error as well, so __aiReplies only ever
                        // receives a non-empty list.
                        if (out.isEmpty()) err = "AI 没给出能用的回复，把情况写得再具体点试试";
                    }
                } catch (Throwable t) {
                    String m = t.getMessage();
                    // Uses the exception's message, or its toString when the message is null.
                    err = "AI 调用失败：" + (m == null ? t.toString() : m);
                }
                // Copied into finals so that the posted runnable can read them; exactly one of
                // errf and outf is non-null.
                final String errf = err;
                final ArrayList<String> outf = out;
                ui.post(new Runnable() { public void run() {
                    if (web == null) return;
                    if (errf != null) {
                        web.evaluateJavascript("window.__aiError(" + jq(errf) + ")", null);
                    } else {
                        StringBuilder sb = new StringBuilder("[");
                        for (int i = 0; i < outf.size(); i++) {
                            if (i > 0) sb.append(',');
                            sb.append(jq(outf.get(i)));
                        }
                        sb.append(']');
                        web.evaluateJavascript("window.__aiReplies(" + sb + ")", null);
                    }
                }});
            }}).start();
        }

        /** Sends a short test request to check the key and endpoint. */
        @JavascriptInterface
        public void testKey(final String key, final String endpoint, final String model) {
            // Sends a fixed short prompt and ignores the reply; success only means that no
            // exception was thrown. The page then receives __aiTest(true, "") or __aiTest(false,
            // message).
            new Thread(new Runnable() { public void run() {
                String err = null;
                try {
                    String ep = (endpoint == null || endpoint.trim().length() == 0)
                            ? VisionClient.EP : endpoint.trim();
                    String mo = (model == null || model.trim().length() == 0)
                            ? "glm-4-flash" : model.trim();
                    AiClient.ask(ep, key, mo, "在吗", "正式");
                } catch (Throwable t) {
                    String m = t.getMessage();
                    err = m == null ? t.toString() : m;
                }
                final String errf = err;
                ui.post(new Runnable() { public void run() {
                    if (web == null) return;
                    web.evaluateJavascript("window.__aiTest(" + (errf == null ? "true" : "false")
                            + "," + jq(errf == null ? "" : errf) + ")", null);
                }});
            }}).start();
        }

        // Voice input is always reported as available.
        @JavascriptInterface
        public boolean hasVoice() {
            return true;
        }

        @JavascriptInterface
        public void log(String s) {
            // valueOf logs a null argument as the text "null" and does not throw.
            Log.d(TAG, String.valueOf(s));
        }
    }
}
