/*
 * Tests the screen reader's static methods under Robolectric: which connected instance ready, grab
 * and shot follow, the order in which grab walks the node tree, and that shot hands back a
 * software bitmap. All instances share one static reference, so each test connects its own service
 * before calling.
 */
package com.branemex.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiScreenServiceTest {

    private final List<Object> got = new ArrayList<>();

    @Test
    public void followsConnection() {
        // Two instances connect in turn; destroying the older one must not clear the reference the
        // newer one holds, and only the newer one's unbind makes ready false, after which grab and
        // shot each call back with null.
        AiScreenService older = Robolectric.setupService(AiScreenService.class);
        older.onServiceConnected();
        AiScreenService acc = Robolectric.setupService(AiScreenService.class);
        acc.onServiceConnected();
        older.onDestroy();
        assertTrue(AiScreenService.ready());
        acc.onUnbind(new Intent());
        assertFalse(AiScreenService.ready());
        AiScreenService.grab(got::add);
        AiScreenService.shot(got::add);
        assertEquals(Arrays.asList(null, null), got);
    }

    @Test
    public void grabsRowsInTreeOrderLessTheEcho() {
        AiScreenService acc = Robolectric.setupService(AiScreenService.class);
        acc.onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo list = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(list);
        // Rows under the nested list come before the title added later to the root, since
        // collection is depth first; the blank row is dropped, the padded one trimmed, and the
        // last row matches the noted echo, so three rows remain.
        for (String t : new String[] {" 张三：明天去吗 ", "  ", "我：去", "明天几点开会呢"}) {
            AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
            n.setText(t);
            shadowOf(list).addChild(n);
        }
        AccessibilityNodeInfo title = AccessibilityNodeInfo.obtain();
        title.setText("群聊");
        shadowOf(root).addChild(title);
        shadowOf(acc).setRootInActiveWindow(root);
        AiScreenService.noteSelfEcho("明天几点开会呢");
        AiScreenService.grab(got::add);
        assertEquals(Arrays.asList("张三：明天去吗", "我：去", "群聊"), got.get(0));
    }

    @Test
    public void shotGivesSoftwareBitmap() {
        Robolectric.setupService(AiScreenService.class).onServiceConnected();
        AiScreenService.shot(got::add);
        // The screenshot callback runs on the service's main executor, so the main looper must be
        // idled before got holds the bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap b = (Bitmap) got.get(0);
        assertEquals(Bitmap.Config.ARGB_8888, b.getConfig());
        assertTrue(b.getWidth() > 0);
    }
}
