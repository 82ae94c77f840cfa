/*
 * Turns a chat screenshot into a list of message lines by asking a vision model to transcribe it.
 * toJpeg shrinks and compresses the bitmap; readChat wraps it as a base64 data URL next to the ASK
 * instruction, sends it through post, turns non-2xx codes into user-facing exceptions and passes
 * the first choice's text to clean. clean splits, strips and de-duplicates lines by their norm
 * form. dropInput can then remove entries that match the input-box draft, comparing with norm as
 * well.
 */
package com.branemex.ime;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 看图识聊天：把微信聊天截图连同指令发给视觉模型，逐条读出聊天消息。
 */
public class VisionClient {

    /**
     * Used whenever the caller passes a blank endpoint.
     */
    public static final String EP = "https://open.bigmodel.cn/api/paas/v4/chat/completions";
    public static final String MODEL = "glm-4v-flash";

    // 看图的指令：只抄聊天气泡里的文字，一行一条。
    private static final String ASK =
        "这是一张手机微信聊天截图。把【聊天消息气泡】里的文字按从上到下的顺序逐条抄下来。\n"
      + "判断规则：\n"
      + "- 聊天消息 = 分布在屏幕左右两侧的圆角气泡里的文字（左侧白气泡是对方说的，右侧绿气泡是我说的）。\n"
      + "- 屏幕最顶部那行是群名和未读数，不要抄。\n"
      + "- 屏幕最底部有一条横向的白色输入框（右边紧挨着绿色「发送」按钮），里面是还没发出去的草稿，这一行绝对不要抄——它紧贴绿色发送按钮，有时还会带一条竖线光标。\n"
      + "- 输入框附近的小图标（表情、加号、语音、转发截图、AI处理、关闭朗读、按住 转文字 等）都是按钮，不要抄。\n"
      + "- 时间戳、「以下是新消息」「对方正在输入」也不要抄。\n"
      + "输出：每条一行，格式「昵称：内容」，群聊照抄气泡旁边的昵称；右侧绿色气泡是我自己发的，昵称位置写「我」；单聊没有昵称就只写内容。不要编号、不要解释、不要总结。";

    /**
     * 把截图按宽度最多 900 缩放后压成 JPEG。
     * 图为空或压缩失败时返回 null。
     */
    public static byte[] toJpeg(Bitmap src) {
        if (src == null) return null;
        try {
            int w = src.getWidth(), h = src.getHeight();
            int maxW = 900;
            int tw = Math.min(w, maxW);
            // Height keeps the aspect ratio, e.g. 1800x3600 gives tw 900, ratio 0.5, th 1800;
            // images 900 wide or narrower are never upscaled.
            int th = (int) (h * ((float) tw / w));
            Bitmap scaled = (tw != w) ? Bitmap.createScaledBitmap(src, tw, th, true) : src;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 72, bos);
            // Only the scaled copy is recycled, so the caller's bitmap stays usable.
            if (scaled != src) scaled.recycle();
            return bos.toByteArray();
        } catch (Throwable t) { return null; }
    }

    /**
     * 发图给视觉模型，返回逐条抄下的聊天消息。失败抛 Exception（文案是中文，直接冒泡提示用户）。
     * 调用方须在工作线程上跑（网络 IO 禁止主线程）。
     */
    public static ArrayList<String> readChat(String apiKey, String endpoint, byte[] jpeg) throws Exception {
        if (jpeg == null || jpeg.length == 0) throw new Exception("截图是空的");
        String ep = (endpoint == null || endpoint.trim().length() == 0) ? EP : endpoint.trim();
        String key = (apiKey == null) ? "" : apiKey.trim();
        // 自定义接口地址可以不填密钥；官方智谱地址必须填。
        boolean anyEp = !ep.contains("bigmodel.cn");
        if (key.length() == 0 && !anyEp) throw new Exception("没有填写 AI 密钥");

        // NO_WRAP keeps the base64 on one line, so the data URL carries no line breaks.
        String b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP);
        JSONObject img = new JSONObject().put("type", "image_url")
                .put("image_url", new JSONObject().put("url", "data:image/jpeg;base64," + b64));
        JSONObject txt = new JSONObject().put("type", "text").put("text", ASK);
        JSONObject msg = new JSONObject().put("role", "user")
                .put("content", new JSONArray().put(img).put(txt));
        JSONObject body = new JSONObject()
                .put("model", MODEL)
                .put("messages", new JSONArray().put(msg))
                .put("temperature", 0.1)
                .put("max_tokens", 1000);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int code = post(ep, key, body, bos);
        // The body is decoded even on failure so it can go into the error message below.
        String resp = new String(bos.toByteArray(), StandardCharsets.UTF_8);

        // For other codes the raw body is appended only when it is at most 200 characters.
        if (code < 200 || code >= 300) {
            String reason;
            if (code == 401) reason = "Key 不对或已过期（401）";
            else if (code == 429) reason = "看得太频繁，歇一会儿（429）";
            else if (code == 404) reason = "视觉模型不可用（404），接口地址可能不支持看图";
            else reason = "看图失败 HTTP " + code + (resp.length() <= 200 ? " " + resp.trim() : "");
            throw new Exception(reason);
        }

        // Only the first choice is read; a reply with a different JSON shape throws a
        // JSONException to the caller.
        String content = new JSONObject(resp).getJSONArray("choices")
                .getJSONObject(0).getJSONObject("message").getString("content");
        return clean(content);
    }

    /**
     * Posts the JSON body to the endpoint, with a Bearer header when a key is given, copies the
     * reply body (or the error body) into out, and returns the HTTP code. AiClient.ask uses it too.
     */
    static int post(String ep, String key, JSONObject body, ByteArrayOutputStream out) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ep).openConnection();
        c.setRequestMethod("POST");
        // Connect timeout is 15 s and read timeout is 60 s, which leaves time for a slow model
        // reply.
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // With an empty key no Authorization header is sent, which lets custom endpoints run
        // without a key.
        if (key.length() > 0) {
            c.setRequestProperty("Authorization", "Bearer " + key);
        }
        OutputStream os = c.getOutputStream();
        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        os.close();

        int code = c.getResponseCode();
        // getErrorStream can return null when there is no error body, hence the null check below.
        InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
        byte[] buf = new byte[8192]; int n;
        if (is != null) { while ((n = is.read(buf)) > 0) out.write(buf, 0, n); is.close(); }
        return code;
    }

    /**
     * 把模型回复清成一串候选（逐条）。容错：模型要是不听话额外加编号/引号/前缀，
     * 这里照样清掉，保证输出「一行一条」，最多 40 条。
     */
    static ArrayList<String> clean(String s) {
        ArrayList<String> out = new ArrayList<String>();
        if (s == null) return out;
        // 按换行拆
        HashSet<String> seen = new HashSet<String>();
        // Splitting on an optional \r handles both Unix and Windows line endings.
        String[] lines = s.split("\\r?\\n");
        for (int idx = 0; idx < lines.length; idx++) {
            String line = lines[idx].trim();
            if (line.length() == 0) continue;
            // 去掉常见前缀：数字编号、序号、项目符号
            line = line.replaceFirst("^[0-9０-９]{1,2}[.、．)）]\\s*", "");
            line = line.replaceFirst("^[一二三四五六七八九十]{1,2}[.、．)）]\\s*", "");
            line = line.replaceFirst("^[-*·•]\\s*", "");
            // A trailing pipe, ASCII or full-width, is stripped from the end of the line.
            line = line.replaceAll("[|｜]\\s*$", "");
            // 去掉首尾引号和多余空白
            line = line.replaceAll("^[「」『』\"'“”]+|[「」『』\"'“”]+$", "").trim();
            // Length limits apply after all stripping, so a one-character message is dropped.
            if (line.length() < 2 || line.length() > 200) continue;  // 太短/太长不像候选
            // 过滤掉把操作提示当候选的行：含这些功能词且很短
            if (line.length() <= 18 && (line.contains("转文字") || line.contains("松开发送")
                    || line.contains("上滑取消") || line.contains("按住说话")
                    || line.contains("按住 说话"))) continue;
            // 去重：去掉标点后比较，长得像的只留一个
            String key = norm(line);
            // seen.add is false for a repeat, so the first spelling of a near-duplicate wins;
            // lines that are all punctuation normalize to empty and are skipped.
            if (key.length() == 0 || !seen.add(key)) continue;
            out.add(line);
            // Output is capped at 40 entries; later lines are ignored.
            if (out.size() >= 40) break;
        }
        return out;
    }

    /** 去掉空白和中英文标点，方便识别「长得像」的候选做去重/去输入框。 */
    static String norm(String s) {
        if (s == null) return "";
        // In Java, \p{Punct} matches only ASCII punctuation, so the second pass removes the listed
        // full-width marks.
        return s.replaceAll("[\\s\\p{Punct}]", "")
                .replaceAll("[，。、：；！？（）【】「」『』“”‘’…—～]", "");
    }

    /**
     * 把候选里其实是输入框草稿的条目清掉：
     *   - 整行和用户当前输入框的文字相同
     *   - 冒号后的正文和输入框相同，或被输入框包含（至少 6 个字）
     *   - 正文和输入框有很长的共同前缀（至少 10 个字）
     */
    public static ArrayList<String> dropInput(ArrayList<String> seen, String input) {
        // Null input returns the same list object untouched, which may itself be null.
        if (seen == null || input == null) return seen;
        String n = norm(input);
        // The unchanged list is returned as is, not a copy.
        if (n.length() < 4) return seen;  // 输入框太短，不做判断
        ArrayList<String> kept = new ArrayList<String>();
        for (int i = 0; i < seen.size(); i++) {
            String it = seen.get(i);
            String ci = norm(it);
            if (ci.length() == 0) continue;
            // 只看「冒号后面的正文」。昵称（冒号前那段）只是标识谁说的，就算昵称
            // 长得像输入框的内容，正文照样是有效回复，不能因为昵称像而把它整条扔了。
            String body = ci;
            // The full-width colon is tried first; only the first colon splits nickname from body.
            int cj = it.indexOf('：'); if (cj < 0) cj = it.indexOf(':');
            // A colon as the last character leaves body as the whole normalized line.
            if (cj >= 0 && cj + 1 < it.length()) body = norm(it.substring(cj + 1));
            boolean drop = false;
            // The whole line is also compared, for a draft that itself holds a colon.
            if (ci.equals(n)) drop = true;
            if (!drop && body.equals(n)) drop = true;
            // E.g. draft "明天一起吃饭吧好不好" and line "我：明天一起吃饭吧" give a 7-char body contained in the
            // draft, so the line is dropped.
            if (!drop && body.length() >= 6 && n.contains(body)) drop = true;     // 输入框含这句草稿
            if (!drop && prefix(body, n) >= 10) drop = true;                      // 和草稿长前缀一致（输入框片段）
            if (!drop) kept.add(it);
        }
        return kept;
    }
    /**
     * Counts how many leading characters the two strings share, from 0 up to the shorter length.
     */
    private static int prefix(String a, String b) {
        int m = Math.min(a.length(), b.length()); int k = 0;
        while (k < m && a.charAt(k) == b.charAt(k)) k++; return k;
    }
}
