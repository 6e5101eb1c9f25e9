/*
 * Runs a key-exchange handshake with a remote server and then sends form-encoded POST requests
 * signed with the resulting session. handshake() sends a fresh elliptic-curve public key plus the
 * channel, receives the device id and the server's public key, derives a shared secret with ECDH
 * and stores it all in a SquareSession held in the session field. post() reads that field for its
 * token and sign headers, so handshake() must have completed first; a new handshake replaces the
 * session for every later call.
 */
package com.selleto.square.api;

import com.selleto.square.utils.CryptoUtils;
import com.selleto.square.utils.HttpUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SquareApiClient {

    private final String baseUrl;
    private final String channel;

    private SquareSession session;

    public SquareApiClient(String baseUrl, String channel) {
        // Drops one trailing slash, so a base ending in "/" joined with a path from normalizePath
        // does not produce "//".
        this.baseUrl = trimTrailingSlash(baseUrl);
        this.channel = channel;
    }

    public SquareSession getSession() {
        return session;
    }

    /**
     * /api/handshake:
     * - invia k (chiave pubblica raw uncompressed 65 byte, base64) e c
     * - se passi existingD, lo invia come "d"
     * - riceve { d, auth, k } (ed eventualmente labels)
     * - deriva segreto ECDH
     *
     * @param existingD se valorizzato riutilizza la stessa identità device
     */
    public SquareSession handshake(String existingD) throws Exception {
        String url = baseUrl + "/api/handshake";

        // coppia effimera del client
        KeyPair kp = CryptoUtils.generateKeyPair();
        ECPublicKey clientPub = (ECPublicKey) kp.getPublic();
        ECPrivateKey clientPriv = (ECPrivateKey) kp.getPrivate();
        byte[] rawPub = exportRawUncompressed(clientPub); // 65 byte
        String k = CryptoUtils.base64enc(rawPub);

        // form-urlencoded
        JSONObject params = new JSONObject();
        params.put("k", k);
        params.put("c", channel);
        // An empty string is treated like null, so no "d" field is sent at all.
        if (existingD != null && !existingD.isEmpty()) {
            params.put("d", existingD);
        }

        byte[] respBytes = HttpUtils.postForm(url, params, null);
        String resp = new String(respBytes, StandardCharsets.UTF_8);

        JSONObject json = new JSONObject(resp);
        // Accepts both a response wrapped in a "data" object and a bare one.
        JSONObject data = json.has("data") ? json.getJSONObject("data") : json;

        // getString throws if the server omits "d", so no session is created then; a missing
        // "auth" just defaults to false.
        String newD = data.getString("d");
        boolean auth = data.optBoolean("auth", false);
        Object labels = data.has("labels") ? data.get("labels") : null;

        // k del server, importa e calcola la chiave segreta
        ECPublicKey serverPub = CryptoUtils.importPublicKey(data.getString("k"));
        SecretKeySpec secretKey = CryptoUtils.generateSecret(serverPub, clientPriv);

        // Replaces any earlier session; later post() calls sign with this key.
        session = new SquareSession(newD, secretKey, auth, labels);
        return session;
    }

    /**
     * POST generico (application/x-www-form-urlencoded)
     *
     * @param path percorso relativo al baseUrl, ad es. "square/project/read.sql"
     */
    public JSONObject post(String path, JSONObject params) throws Exception {
        String url = baseUrl + normalizePath(path);

        JSONObject headers = new JSONObject();
        headers.put("token", session.getDeviceD());
        // The sign value is rebuilt on every call, so each request carries its own timestamp.
        headers.put("sign", buildSignHeader(session.getSecretKey(), session.getDeviceD()));

        byte[] respBytes = HttpUtils.postForm(url, params, headers);
        String resp = new String(respBytes, StandardCharsets.UTF_8);
        return new JSONObject(resp);
    }

    // =================== Helpers ===================

    /**
     * Costruisce l'header "sign": base64( encrypt( JSON({t, token}) ) ) con la chiave di sessione
     */
    private static String buildSignHeader(SecretKey secretKey, String deviceD) throws Exception {
        JSONObject token = new JSONObject();
        token.put("t", Instant.now().toString()); // ISO-8601
        token.put("token", deviceD);

        byte[] signBytes = CryptoUtils.encrypt(secretKey, token.toString());
        return Base64.getEncoder().encodeToString(signBytes);
    }

    private static String normalizePath(String path) {
        // A null or empty path yields the bare base URL; "a/b" becomes "/a/b".
        if (path == null || path.isEmpty()) return "";
        return path.startsWith("/") ? path : "/" + path;
    }

    private static String trimTrailingSlash(String s) {
        // Only one trailing slash is removed; null becomes an empty base.
        if (s == null) return "";
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Each coordinate is fitted to 32 bytes by toFixedLen, giving 0x04 followed by X and then Y.
     */
    private static byte[] exportRawUncompressed(ECPublicKey pub) {
        byte[] x = toFixedLen(pub.getW().getAffineX().toByteArray(), 32);
        byte[] y = toFixedLen(pub.getW().getAffineY().toByteArray(), 32);
        byte[] out = new byte[1 + 32 + 32];
        out[0] = 0x04;
        System.arraycopy(x, 0, out, 1, 32);
        System.arraycopy(y, 0, out, 33, 32);
        return out;
    }

    private static byte[] toFixedLen(byte[] in, int len) {
        byte[] out = new byte[len];
        // A matching length returns the input array itself, not a copy.
        if (in.length == len) return in;
        // BigInteger.toByteArray can add a leading sign byte: a 33-byte array [0x00, b1..b32] is
        // copied from index 1, keeping the 32 low bytes.
        if (in.length > len) {
            System.arraycopy(in, in.length - len, out, 0, len);
        } else {
            // Shorter values are left-padded with zeros: 31 bytes land at offsets 1 to 31 and
            // out[0] stays 0.
            System.arraycopy(in, 0, out, len - in.length, in.length);
        }
        return out;
    }
}
