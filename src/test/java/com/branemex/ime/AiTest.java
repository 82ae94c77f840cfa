/*
 * Drives the keyboard's AI bridge calls against a local chat-completions server on a free port and
 * checks the script each sends back to the page. That server echoes the user message's text lines,
 * plus one W×H line per image, so each situation string decides the reply.
 */
package com.branemex.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AiEndpoint;

@RunWith(RobolectricTestRunner.class)
public class AiTest {

    private static final String KEY = "key-12345678";
    private HttpServer server;
    private String ep;
    private String vision;
    private Keyboard k;

    @Before
    public void start() throws Exception {
        server = AiEndpoint.start(0, KEY);
        ep = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
        // Only this path contains bigmodel.cn, which makes a blank key an error before any request
        // is sent.
        vision = "http://127.0.0.1:" + server.getAddress().getPort() + "/bigmodel.cn/api/paas/v4/chat/completions";
        k = new Keyboard().open();
        // Drains the startup script so that await sees only the answer to the next call.
        k.page(0);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String reply(String situation, String key, String endpoint) throws Exception {
        k.call("aiReply", situation, key, endpoint, "", "正式");
        return k.await();
    }

    @Test
    public void aiReplyGivesCandidates() throws Exception {
        // The echoed numbering 1. is stripped, leaving two candidates.
        assertEquals("window.__aiReplies([\"好的，明天见\",\"几点到？\"])", reply("1. 好的，明天见\n几点到？", KEY, ep));
    }

    @Test
    public void aiReplyReportsErrors() throws Exception {
        // The echoed sentinel 没读到对话 and a lone 好, which clean drops, give two different errors;
        // the wrong key gets a 401, the blank key on the bigmodel.cn path fails with no request,
        // and renaming chat makes the path miss /chat/completions, so the server answers 404.
        assertTrue(reply("没读到对话", KEY, ep).startsWith("window.__aiError(\"这次没认出对方在说什么"));
        assertTrue(reply("好", KEY, ep).startsWith("window.__aiError(\"AI 没给出能用的回复"));
        assertTrue(reply("在吗", "wrong-key", ep).contains("AI 调用失败：Key 不对或已过期（401）"));
        assertTrue(reply("在吗", " ", vision).contains("AI 调用失败：没有填写 AI 密钥"));
        assertTrue(reply("在吗", KEY, ep.replace("chat", "x")).contains("AI 调用失败：AI 接口出错 HTTP 404"));
    }

    @Test
    public void testKeyReportsOutcome() throws Exception {
        k.call("testKey", KEY, ep, "glm-4-flash");
        assertEquals("window.__aiTest(true,\"\")", k.await());
        k.call("testKey", "wrong-key", ep, "");
        assertEquals("window.__aiTest(false,\"Key 不对或已过期（401）\")", k.await());
    }

    @Test
    public void senseHideReadsAThinScreenFromAScreenshot() throws Exception {
        k.screen("甲：在吗");
        k.call("commit", "我在草稿里写的话");
        k.call("senseHide", KEY, vision);
        String s = k.await();
        // With a single row on screen the answer comes from the screenshot: the vision prompt
        // comes back in the echo, and the image as one 1×1 line at the end.
        assertTrue(s, s.startsWith("window.__screenTexts([") && s.endsWith(",\"1×1\"])"));
        assertTrue(s.contains("不要编号、不要解释、不要总结。"));
    }

    @Test
    public void senseHideDeliversEnoughRowsAsTheyAre() throws Exception {
        k.screen("1", "2", "3", "4", "5", "6", "7", "8");
        k.call("senseHide", KEY, vision);
        // Eight rows reach the page unchanged; two rows with the plain endpoint give an empty
        // list, and with the reader unbound the page gets null.
        assertEquals("window.__screenTexts([\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\"])", k.await());
        k.screen("1", "2");
        k.call("senseHide", KEY, ep);
        assertEquals("window.__screenTexts([])", k.await());
        k.acc.onUnbind(new Intent());
        k.call("senseHide", "short", vision);
        assertEquals("window.__screenTexts(null)", k.await());
    }

    @Test
    public void senseHideReportsAFailedScreenshot() throws Exception {
        k.acc.onUnbind(new Intent());
        k.call("senseHide", KEY, "");
        assertTrue(k.await().startsWith("window.__senseErr(\"这次没看清屏幕：截不了屏"));
    }

    @Test
    public void toJpegScalesTo900Wide() {
        byte[] jpg = VisionClient.toJpeg(Bitmap.createBitmap(1800, 400, Bitmap.Config.ARGB_8888));
        Bitmap back = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        // 1800×400 becomes 900 wide and keeps its aspect: 400 × 900 / 1800 = 200 high.
        assertEquals(900, back.getWidth());
        assertEquals(200, back.getHeight());
    }
}
