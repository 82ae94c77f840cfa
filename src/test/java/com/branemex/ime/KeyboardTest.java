/*
 * Checks the keyboard's non-AI bridge calls through the Keyboard helper: page loading and size,
 * typing and deleting, Enter, resizing, clipboard, screen-reader status, settings intents, screen
 * rows, voice and logging. The tests idle the main looper with page(0) before reading the field or
 * the last script.
 */
package com.branemex.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    private Keyboard k;

    @Before
    public void open() {
        k = new Keyboard().open();
    }

    /**
     * Converts dp to pixels with the same rounding the expected heights use; for example, 320 at
     * density 1.5 gives 480.
     */
    private int dp(int v) {
        return Math.round(v * k.ime.getResources().getDisplayMetrics().density);
    }

    @Test
    public void opensThePageWithItsBridge() {
        assertEquals("com.branemex.ime", k.ime.getPackageName());
        assertEquals("file:///android_asset/index.html?ime=1", shadowOf(k.web).getLastLoadedUrl());
        assertEquals(dp(320), k.web.getLayoutParams().height);
        assertTrue(k.page(0).contains("window.__imeReset()"));
    }

    @Test
    public void typesAndDeletes() throws Exception {
        // An empty commit changes nothing; the two deletes then remove the emoji, a surrogate
        // pair, as one character and then the b, leaving "a".
        k.call("commit", "");
        k.call("commit", "ab😀");
        k.page(0);
        assertEquals("ab😀", k.field.getText().toString());
        k.call("del", "1");
        k.call("del", "0");
        k.page(0);
        assertEquals("a", k.field.getText().toString());
        k.call("commit", "x".repeat(250));
        // 250 x's after "a" make 251 characters; asking for 999 deletes leaves 51, so one call
        // removes at most 200.
        k.call("del", "999");
        k.page(0);
        assertEquals(51, k.field.getText().length());
    }

    @Test
    public void clearAllKeepsTextAfterTheCursor() throws Exception {
        k.call("commit", "abcd");
        k.page(0);
        k.field.setSelection(2);
        // With the cursor after "ab", only the text before it goes.
        k.call("clearAll");
        k.page(0);
        assertEquals("cd", k.field.getText().toString());
    }

    @Test
    public void enterSendsKeyOrEditorAction() throws Exception {
        List<Integer> seen = new ArrayList<>();
        // The listener records the key code and returns false, so the key event is not consumed.
        k.field.setOnKeyListener((v, code, e) -> seen.add(code) && false);
        k.call("enter");
        k.page(0);
        assertEquals(KeyEvent.KEYCODE_ENTER, (int) seen.get(0));
        k.field(EditorInfo.IME_ACTION_SEND);
        // Editor actions are recorded as 100 plus the action so they cannot be mistaken for a key
        // code.
        k.field.setOnEditorActionListener((v, action, e) -> seen.add(100 + action));
        k.call("enter");
        k.page(0);
        assertEquals(100 + EditorInfo.IME_ACTION_SEND, (int) seen.get(seen.size() - 1));
        // With IME_FLAG_NO_ENTER_ACTION set, Enter falls back to the key event even though the
        // field's action is send.
        k.field(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        k.field.setOnKeyListener((v, code, e) -> seen.add(code) && false);
        k.field.setOnEditorActionListener((v, action, e) -> seen.add(100 + action));
        k.call("enter");
        k.page(0);
        assertEquals(KeyEvent.KEYCODE_ENTER, (int) seen.get(seen.size() - 1));
    }

    @Test
    public void resizesWithinBounds() throws Exception {
        float density = k.ime.getResources().getDisplayMetrics().density;
        // A height of 1 dp is raised to the 44 dp floor; 100000 dp is held to 66 % of the screen
        // height, rounded to pixels; a request one pixel short of that cap, given in dp, still
        // ends at the cap.
        k.call("height", "1");
        k.page(0);
        assertEquals(dp(44), k.web.getLayoutParams().height);
        k.call("height", "100000");
        k.page(0);
        int cap = Math.round(k.ime.getResources().getDisplayMetrics().heightPixels * 0.66f);
        assertEquals(cap, k.web.getLayoutParams().height);
        k.call("height", String.valueOf(Math.round((cap - 1) / density)));
        k.page(0);
        assertEquals(cap, k.web.getLayoutParams().height);
    }

    @Test
    public void pastesTheClipboard() throws Exception {
        ClipboardManager cm = (ClipboardManager) k.ime.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("", "剪贴\"板"));
        k.call("paste");
        // The quote in the clip arrives escaped inside the JavaScript string; an empty clipboard
        // gives an empty string, not an error.
        assertEquals("window.__paste(\"剪贴\\\"板\")", k.page(0));
        cm.clearPrimaryClip();
        k.call("paste");
        assertEquals("window.__paste(\"\")", k.page(0));
    }

    @Test
    public void reportsScreenReaderStatus() throws Exception {
        assertEquals(true, k.call("accReady"));
        assertTrue(((String) k.call("accDiag")).startsWith("读屏已连接"));
        k.acc.onUnbind(new Intent());
        assertEquals(false, k.call("accReady"));
        assertTrue(((String) k.call("accDiag")).startsWith("读屏未连接"));
    }

    @Test
    public void opensSettings() throws Exception {
        var app = shadowOf(RuntimeEnvironment.getApplication());
        k.call("accGuide", "acc");
        k.page(0);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, app.getNextStartedActivity().getAction());
        k.call("accGuide", "app");
        k.page(0);
        Intent details = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for this package through a package: URI.
        assertEquals("package:com.branemex.ime", details.getDataString());
    }

    @Test
    public void senseDeliversScreenRows() throws Exception {
        k.screen("甲：在吗", "乙：在");
        k.call("sense");
        assertEquals("window.__screenTexts([\"甲：在吗\",\"乙：在\"])", k.page(0));
        k.acc.onUnbind(new Intent());
        k.call("sense");
        // With the reader unbound, sense gives the page an empty list, although grab itself calls
        // back with null.
        assertEquals("window.__screenTexts([])", k.page(0));
    }

    @Test
    public void answersVoiceAndLogs() throws Exception {
        assertEquals(true, k.call("hasVoice"));
        k.call("log", "页面出错");
        // Page log text goes to the system log under the tag BranemexIME.
        assertTrue(ShadowLog.getLogsForTag("BranemexIME").stream().anyMatch(l -> l.msg.equals("页面出错")));
    }
}
