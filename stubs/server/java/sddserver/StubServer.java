// Backend stand-in (stubs/server): a small HTTP server on this machine's loopback address that
// takes the app's signed JSON POSTs (Network/KQHttpRequester), checks the signature and the session, hands each
// call to Api and answers {"successful", "message", "value"}. The port setting is seed.json's "port", overridden
// by the system property sdd.port; the seed file is stubs/server/seed.json or the system property sdd.seed.
// Tests start it in-process with start(port); main() runs it as a program.
package sddserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StubServer {
    private final HttpServer http;
    private final Api api;

    private StubServer(HttpServer http, Api api) {
        this.http = http;
        this.api = api;
    }

    /** Starts a server with a fresh state from the seed file on the given port (0 picks a free one). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer server = new StubServer(http, new Api(loadSeed()));
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The SMS outbox: the last code sent to phone for type ("0" register, "1" reset, "2" change phone), or null. */
    public String lastCode(String phone, String type) {
        synchronized (api) {
            return api.outbox.get(phone + "/" + type);
        }
    }

    /** The port setting: system property sdd.port, else the seed's "port". */
    public static int portSetting() throws IOException {
        return Integer.getInteger("sdd.port", loadSeed().getIntValue("port"));
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(portSetting());
        System.out.println("listening on http://" + server.http.getAddress().getAddress().getHostAddress() + ":" + server.port() + "/");
    }

    static JSONObject loadSeed() throws IOException {
        byte[] seed = Files.readAllBytes(Paths.get(System.getProperty("sdd.seed", "stubs/server/seed.json")));
        return parse(new String(seed, StandardCharsets.UTF_8));
    }

    /** Decimals come back as Double, as the app put them, so that String.valueOf gives the text the app signed. */
    static JSONObject parse(String text) {
        return (JSONObject) JSON.parse(text, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.mask);
    }

    /** KQHttpRequester.signature: every key but "sign", sorted, "key=value" joined with "&", wrapped, MD5. */
    static String sign(JSONObject body) throws Exception {
        List<String> keys = new ArrayList<>(body.keySet());
        Collections.sort(keys);
        StringBuilder joint = new StringBuilder();
        for (String key : keys) {
            if ("sign".equals(key)) continue;
            if (joint.length() > 0) joint.append('&');
            joint.append(key).append('=').append(String.valueOf(body.get(key)));
        }
        String prefix = "<SIGN_PREFIX>";
        String suffix = "<SIGN_SUFFIX>";
        byte[] digest = MessageDigest.getInstance("MD5").digest((prefix + joint + suffix).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte d : digest) hex.append(String.format("%02x", d));
        return hex.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject reply = new JSONObject(true);
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            JSONObject body = parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
            if (body == null || !sign(body).equalsIgnoreCase(String.valueOf(body.get("sign"))))
                throw new Api.Refused("签名错误");
            Object value;
            synchronized (api) {
                JSONObject me = Api.OPEN.contains(path) ? null : api.caller(body);
                value = api.call(path, body, me);
            }
            reply.put("successful", true);
            reply.put("message", "成功");
            reply.put("value", value);
        } catch (Api.Refused refused) {
            reply.put("successful", false);
            reply.put("message", refused.getMessage());
        } catch (Exception e) {
            System.err.println(path + ": " + e);
            reply.put("successful", false);
            reply.put("message", "参数错误");
        }
        byte[] out = JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }
}
