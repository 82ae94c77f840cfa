/*
 * Stand-in for the OpenAI-style chat-completions endpoint (open.bigmodel.cn text and vision
 * models), which can't be had here. It listens on 127.0.0.1 and answers any POST whose path ends
 * in /chat/completions with a reply computed from the request: each line of the text parts of the
 * last user message, then one line "W×H" for each image part, decoded. With a key, any other
 * Bearer key gets 401. Start: AiEndpoint PORT [KEY]; port 0 picks a free one.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiEndpoint {

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("AI stand-in: http://127.0.0.1:" + s.getAddress().getPort()
                + "/bigmodel.cn/api/paas/v4/chat/completions");
    }

    public static HttpServer start(int port, final String key) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            try {
                if (!"POST".equals(ex.getRequestMethod())
                        || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
                    send(ex, 404, "{\"error\":\"not found\"}");
                } else if (key != null && !("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, "{\"error\":\"bad key\"}");
                } else {
                    String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    // The reply is the user's own text lines echoed back, with a W×H line per
                    // decoded image, unlike the real chat-completions service, whose content is
                    // written by the model.
                    JSONObject msg = new JSONObject().put("content", String.join("\n", answer(new JSONObject(req))));
                    send(ex, 200, new JSONObject().put("choices", new JSONArray()
                            .put(new JSONObject().put("message", msg))).toString());
                }
            } catch (Exception e) {
                send(ex, 400, JSONObject.quote(String.valueOf(e)));
            }
        });
        s.start();
        return s;
    }

    private static List<String> answer(JSONObject req) throws Exception {
        JSONArray msgs = req.getJSONArray("messages");
        JSONObject user = null;
        for (int i = 0; i < msgs.length(); i++) {
            if ("user".equals(msgs.getJSONObject(i).optString("role"))) user = msgs.getJSONObject(i);
        }
        List<String> lines = new ArrayList<>();
        if (user == null) return lines;
        Object content = user.get("content");
        JSONArray parts = content instanceof JSONArray ? (JSONArray) content
                : new JSONArray().put(new JSONObject().put("type", "text").put("text", content));
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.getJSONObject(i);
            if ("text".equals(p.optString("type"))) {
                for (String l : p.getString("text").split("\n")) lines.add(l);
            }
        }
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.getJSONObject(i);
            if ("image_url".equals(p.optString("type"))) {
                String url = p.getJSONObject("image_url").getString("url");
                byte[] data = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                lines.add(img.getWidth() + "×" + img.getHeight());
            }
        }
        return lines;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
