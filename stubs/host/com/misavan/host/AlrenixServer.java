// Stand-in for the Alrenix API server: HTTPS on this machine (the address of ftr_base_url),
// answering AlrenixApi's calls from what it was sent and what it issued before, in memory. It
// refuses (4xx) a call whose SDK authorization, HMAC signature, TOTP or RSA Signature does not
// match, or that names an unknown code, user, device or session.
package com.misavan.host;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AlrenixServer {
    private static AlrenixServer running;

    /** Each call as "<status> <path>", in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    private final String host;
    private final int port;
    private final String sdkAuthorization;
    private final SecureRandom random = new SecureRandom();
    /** Activation code to the user it was issued for, until it is used. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Activation code to the enrolment waiting for its TOTP: user id, udid, account. */
    private final Map<String, JSONObject> enrolling = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();   // udid -> token, publicKey, pushToken
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();  // user id -> account, udid, code
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();  // session id -> user id, extra, reply

    private AlrenixServer(String baseUrl, String sdkId, String sdkKey) {
        URI uri = URI.create(baseUrl);
        host = uri.getHost();
        port = uri.getPort() == -1 ? 443 : uri.getPort();
        sdkAuthorization = "Basic " + Base64.getEncoder().encodeToString((sdkId + ":" + sdkKey).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the server at the app's ftr_base_url, once per process, and has this JVM trust its
     * certificate.
     */
    public static synchronized AlrenixServer start(Context app) throws Exception {
        if (running == null) {
            AlrenixServer server = new AlrenixServer(string(app, "ftr_base_url"), string(app, "ftr_sdk_id"), string(app, "ftr_sdk_key"));
            server.listen();
            running = server;
        }
        return running;
    }

    private static String string(Context app, String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName())).trim();
    }

    private void listen() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Certificate certificate = AndroidKeyStoreProvider.selfSigned(pair, host, host);
        char[] password = "stand-in".toCharArray();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("alrenix-stand-in", certificate);
        File trustStore = File.createTempFile("alrenix-trust", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/usr/v1/", this::handle);
        server.start();
    }

    /** Issues an activation code for the user: URL-safe Base64 of "random:user:host:port". */
    public String issueActivationCode(String userId) {
        String code = Base64.getUrlEncoder().encodeToString(
                (token(8) + ":" + userId + ":" + host + ":" + port).getBytes(StandardCharsets.UTF_8));
        codes.put(code, userId);
        return code;
    }

    /** Opens a login session for an enrolled user, as the service does when someone logs in. */
    public boolean openSession(String userId, String sessionId, JSONArray extraInfo) throws Exception {
        if (!accounts.containsKey(userId)) {
            return false;
        }
        sessions.put(sessionId, new JSONObject().put("user_id", userId)
                .put("extra_info", extraInfo == null ? new JSONArray() : extraInfo));
        return true;
    }

    /** The reply recorded for the session, or null. */
    public String replyOf(String sessionId) {
        JSONObject session = sessions.get(sessionId);
        return session == null ? null : session.optString("reply", null);
    }

    /** The device id of the user's account, to which the service sends its pushes. */
    public String deviceOf(String userId) throws Exception {
        return accounts.get(userId).getJSONObject("account").getString("device_id");
    }

    /** Forgets the user, as the service does when the account is removed there. */
    public void forget(String userId) {
        accounts.remove(userId);
    }

    private void handle(HttpExchange exchange) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            exchange.setAttribute("body", body.toByteArray());
            String text = body.toString(StandardCharsets.UTF_8);
            if (!sdkAuthorization.equals(exchange.getRequestHeaders().getFirst("FT-SDK-AUTHORIZATION"))) {
                respond(exchange, 401, null);
                return;
            }
            JSONObject reply = answer(exchange, exchange.getRequestURI().getPath(), text.isEmpty() ? new JSONObject() : new JSONObject(text));
            respond(exchange, reply == null ? 404 : 200, reply);
        } catch (SecurityException e) {
            respond(exchange, 403, null);
        } catch (Exception e) {
            respond(exchange, 400, null);
        }
    }

    /** The answer to an authorized call, or null for an unknown code, user, device or session. */
    private JSONObject answer(HttpExchange exchange, String path, JSONObject body) throws Exception {
        switch (path) {
            case "/usr/v1/multi_enroll": {
                String code = body.getString("activation_code");
                String userId = codes.get(code);
                if (userId == null) {
                    return null;
                }
                String udid = UUID.randomUUID().toString();
                JSONObject device = new JSONObject().put("token", token(32)).put("udid", udid)
                        .put("public_key", body.getString("public_key"));
                JSONObject account = new JSONObject().put("user_id", userId).put("username", userId)
                        .put("device_id", UUID.randomUUID().toString()).put("service_id", "misavan")
                        .put("service_name", "Misavan").put("device_token", token(32)).put("totp_seed", token(20));
                devices.put(udid, device);
                codes.remove(code);
                enrolling.put(code, new JSONObject().put("user_id", userId).put("udid", udid).put("account", account));
                return new JSONObject().put("device", new JSONObject().put("token", device.getString("token")).put("udid", udid))
                        .put("account", account);
            }
            case "/usr/v1/mobile/totp": {
                JSONObject pending = enrolling.get(body.getString("activation_code"));
                if (pending == null) {
                    return null;
                }
                JSONObject account = pending.getJSONObject("account");
                if (!account.getString("device_id").equals(body.getString("device_id"))
                        || !totpMatches(account.getString("totp_seed"), body.getString("totp"))) {
                    throw new SecurityException("TOTP");
                }
                enrolling.remove(body.getString("activation_code"));
                accounts.put(pending.getString("user_id"), pending);
                Instant now = Instant.now();
                return new JSONObject().put("enrolled_at", String.format("%s.%09dZ", now.toString().substring(0, 19), now.getNano()))
                        .put("allowed_factors", new JSONArray().put("approve"));
            }
            case "/usr/v1/accounts_status": {
                deviceSigned(exchange);
                JSONArray userIds = body.getJSONArray("user_ids");
                for (int i = 0; i < userIds.length(); i++) {
                    if (!accounts.containsKey(userIds.getString(i))) {
                        return null;
                    }
                }
                return new JSONObject();
            }
            case "/usr/v1/pushtokens": {
                deviceSigned(exchange).put("push_token", body.getString("token"));
                return new JSONObject();
            }
            case "/usr/v1/publickey": {
                JSONObject enrolled = accountSigned(exchange);
                devices.get(enrolled.getString("udid")).put("public_key", body.getString("publickey"));
                return new JSONObject();
            }
            case "/usr/v1/session_info": {
                JSONObject enrolled = accountSigned(exchange);
                JSONObject session = sessions.get(body.getString("session_id"));
                if (session == null || !session.getString("user_id").equals(userOf(enrolled))) {
                    return null;
                }
                return new JSONObject().put("extra_info", session.getJSONArray("extra_info"));
            }
            case "/usr/v1/approve_reply": {
                JSONObject enrolled = accountSigned(exchange);
                String userId = userOf(enrolled);
                String sessionId = queryParameter(exchange, "session_id");
                JSONObject session = sessionId == null ? null : sessions.get(sessionId);
                if (session == null || !session.getString("user_id").equals(userId)) {
                    return null;
                }
                String reply = body.getString("reply");
                // The SDK signs "user\nsession\nreply\n" and one more "\n" for the absent extras.
                Signature rsa = Signature.getInstance("SHA256withRSA", "SunRsaSign");
                rsa.initVerify(publicKey(devices.get(enrolled.getString("udid")).getString("public_key")));
                rsa.update((userId + "\n" + sessionId + "\n" + reply + "\n\n").getBytes(StandardCharsets.UTF_8));
                String signature = exchange.getRequestHeaders().getFirst("Signature");
                if (signature == null || !rsa.verify(Base64.getDecoder().decode(signature))) {
                    throw new SecurityException("Signature");
                }
                session.put("reply", reply);
                return new JSONObject();
            }
            default:
                return null;
        }
    }

    private static String userOf(JSONObject enrolled) throws Exception {
        return enrolled.getJSONObject("account").getString("user_id");
    }

    /** Checks a device-signed call (udid and device token); returns the device. */
    private JSONObject deviceSigned(HttpExchange exchange) throws Exception {
        String[] credentials = basicCredentials(exchange);
        JSONObject device = devices.get(credentials[0]);
        if (device == null) {
            throw new SecurityException("unknown device");
        }
        checkHmac(exchange, device.getString("token"), credentials[1]);
        return device;
    }

    /** Checks an account-signed call (SP-USER-ID, account device id and token); returns the account. */
    private JSONObject accountSigned(HttpExchange exchange) throws Exception {
        JSONObject enrolled = accounts.get(String.valueOf(exchange.getRequestHeaders().getFirst("SP-USER-ID")));
        String[] credentials = basicCredentials(exchange);
        if (enrolled == null || !enrolled.getJSONObject("account").getString("device_id").equals(credentials[0])) {
            throw new SecurityException("unknown account");
        }
        checkHmac(exchange, enrolled.getJSONObject("account").getString("device_token"), credentials[1]);
        return enrolled;
    }

    private static String[] basicCredentials(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            throw new SecurityException("no Authorization");
        }
        String[] parts = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (parts.length != 2) {
            throw new SecurityException("malformed Authorization");
        }
        return parts;
    }

    /** HMAC-SHA256 of "date\nmethod\nhost\npath?query\nbody\n" with the token, in hex. */
    private static void checkHmac(HttpExchange exchange, String token, String hex) throws Exception {
        URI uri = exchange.getRequestURI();
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        String body = new String(bodyOf(exchange), StandardCharsets.UTF_8);
        String signed = exchange.getRequestHeaders().getFirst("Date") + "\n" + exchange.getRequestMethod() + "\n"
                + hostHeader.replaceFirst(":\\d+$", "") + "\n" + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + "\n" + body + "\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        if (!MessageDigest.isEqual(hex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8),
                hex.toUpperCase().getBytes(StandardCharsets.UTF_8))) {
            throw new SecurityException("HMAC");
        }
    }

    private static byte[] bodyOf(HttpExchange exchange) {
        return (byte[]) exchange.getAttribute("body");
    }

    /** TOTP over the seed's bytes (HMAC-SHA1, 30 s steps, 6 digits), one step either side. */
    private static boolean totpMatches(String seed, String code) throws Exception {
        long step = Instant.now().getEpochSecond() / 30;
        for (long counter = step - 1; counter <= step + 1; counter++) {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(seed.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hmac = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hmac[hmac.length - 1] & 0x0f;
            int binary = ((hmac[offset] & 0x7f) << 24) | ((hmac[offset + 1] & 0xff) << 16)
                    | ((hmac[offset + 2] & 0xff) << 8) | (hmac[offset + 3] & 0xff);
            if (String.format("%06d", binary % 1_000_000).equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static PublicKey publicKey(String pem) throws Exception {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private String token(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data).toLowerCase();
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private void respond(HttpExchange exchange, int status, JSONObject reply) {
        calls.add(status + " " + exchange.getRequestURI().getPath());
        try {
            byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }
}
