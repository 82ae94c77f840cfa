package com.branemex.ime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the chat read from the screen, or the user's own description, to a chat model and gets
 * back a few replies the user could send next.
 */
public class AiClient {

    // The instruction, in the manner of VisionClient.ASK. With no conversation the model must answer
    // exactly 没读到对话, which BranemexIME.aiReply looks for.
    private static final String ASK =
        "下面是从手机屏幕上读到的聊天内容，一行一条，格式「昵称：内容」，昵称是「我」的是用户自己发的；"
      + "也可能是用户自己写的情况说明。\n"
      + "请替用户写几条接下来可以直接发出去的简短回复，语气：%s。\n"
      + "输出：每条一行，不要编号、不要解释、不要总结。\n"
      + "如果里面没有可以回复的对话，只回答：没读到对话";

    /**
     * Posts the request and returns the model's reply text. Failures throw an Exception whose
     * Chinese message is shown to the user. Callers must run it on a worker thread.
     */
    public static String ask(String endpoint, String apiKey, String model, String situation, String mode)
            throws Exception {
        String ep = endpoint.trim();
        String key = (apiKey == null) ? "" : apiKey.trim();
        // A custom endpoint may go without a key; the bigmodel.cn one needs it.
        if (key.length() == 0 && ep.contains("bigmodel.cn")) throw new Exception("没有填写 AI 密钥");

        JSONObject body = new JSONObject()
                .put("model", model)
                .put("messages", new JSONArray()
                        .put(new JSONObject().put("role", "system").put("content", String.format(ASK, mode)))
                        .put(new JSONObject().put("role", "user").put("content", situation)));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int code = VisionClient.post(ep, key, body, bos);
        String resp = new String(bos.toByteArray(), StandardCharsets.UTF_8);

        if (code == 401) throw new Exception("Key 不对或已过期（401）");
        if (code == 429) throw new Exception("问得太频繁，歇一会儿（429）");
        if (code < 200 || code >= 300) {
            throw new Exception("AI 接口出错 HTTP " + code + (resp.length() <= 200 ? " " + resp.trim() : ""));
        }
        return new JSONObject(resp).getJSONArray("choices")
                .getJSONObject(0).getJSONObject("message").getString("content");
    }

    /** The reply as candidate lines, cleaned the same way as the vision read. */
    static ArrayList<String> parse(String raw) {
        return VisionClient.clean(raw);
    }
}
