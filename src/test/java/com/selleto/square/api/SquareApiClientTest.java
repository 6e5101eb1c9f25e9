/*
 * Tests SquareApiClient against a server on port 8091. A handshake yields a device id, and a
 * second handshake with that id returns it unchanged; a post returns the path and params the
 * server saw. A request signed under a key unrelated to the handshake is refused.
 */
package com.selleto.square.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.selleto.square.utils.CryptoUtils;
import com.selleto.square.utils.HttpUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Against the API stand-in that stubs/start.sh starts.
 */
class SquareApiClientTest {
	private static final String BASE_URL = "http://localhost:8091/";

	@Test
	void handshakeAndSignedPost() throws Exception {
		SquareApiClient api = new SquareApiClient(BASE_URL, "java");
		SquareSession session = api.handshake(null);
		assertNotNull(session.getDeviceD());
		// Handing an existing device id to handshake keeps it rather than issuing a new one.
		assertEquals(session.getDeviceD(), api.handshake(session.getDeviceD()).getDeviceD());

		JSONObject answer = api.post("square/project/read.sql", new JSONObject().put("id", "7"));
		assertEquals("/square/project/read.sql", answer.getString("path"));
		assertEquals("7", answer.getJSONObject("params").getString("id"));
	}

	@Test
	void tamperedSignatureIsRefused() throws Exception {
		SquareApiClient api = new SquareApiClient(BASE_URL, "java");
		String d = api.handshake(null).getDeviceD();
		KeyPair other = CryptoUtils.generateKeyPair();
		KeyPair third = CryptoUtils.generateKeyPair();
		// The sign is AES-GCM of a JSON with a timestamp and the token. Its key comes from ECDH
		// between two fresh pairs, so the sign is well formed but made under the wrong key.
		String wrongKeySign = CryptoUtils.base64enc(CryptoUtils.encrypt(CryptoUtils.generateSecret((ECPublicKey) third.getPublic(), (ECPrivateKey) other.getPrivate()),
				new JSONObject().put("t", java.time.Instant.now().toString()).put("token", d).toString()));
		JSONObject headers = new JSONObject().put("token", d).put("sign", wrongKeySign);
		byte[] answer = HttpUtils.postForm(BASE_URL + "square/echo", new JSONObject(), headers);
		assertEquals("bad signature", new JSONObject(new String(answer, StandardCharsets.UTF_8)).getString("error"));
	}
}
