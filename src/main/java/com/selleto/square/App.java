package com.selleto.square;

import com.selleto.square.javascript.Javascript;
import com.selleto.square.objects.BOs;
import com.selleto.square.s3.S3;
import com.selleto.square.utils.CryptoUtils;
import com.selleto.square.ux.UX;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Application singleton: reads the JSON conf, then starts the ux watcher, the template engine, the
 * business objects and the S3 bucket it describes.
 */
public class App {
	/**
	 * Built eagerly, so getInstance never returns null; the fields stay null until init runs.
	 */
	private static final App instance = new App();
	private JSONObject conf;
	private UX ux;
	private Javascript javascript;
	private BOs bos;
	private S3 s3;

	public static App getInstance() {
		return instance;
	}

	/**
	 * The conf file is named by the system property square.conf, square.json by default. UX comes
	 * first, because the Javascript engine passes its libraries through UX.jsEval.
	 */
	public void init() throws Exception {
		// A relative path is resolved against the JVM's working directory.
		File file = new File(System.getProperty("square.conf", "square.json"));
		conf = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
		ux = new UX();
		ux.setDir(new File(conf.getJSONObject("context").getString("ux")));
		ux.init();
		javascript = new Javascript();
		bos = new BOs();
		// Without an "s3" entry, getS3 returns null, so its callers must allow for that.
		if (conf.has("s3")) {
			JSONObject s3Conf = conf.getJSONObject("s3");
			s3 = new S3();
			s3.setAccessKey(s3Conf.optString("accessKey", null));
			s3.setSecretKey(s3Conf.optString("secretKey", null));
			// getString throws when bucketName is absent; the other S3 settings may be null.
			s3.setBucketName(s3Conf.getString("bucketName"));
			s3.setRegion(s3Conf.optString("region", null));
			s3.init();
		}
	}

	public JSONObject getConf() {
		return conf;
	}

	/**
	 * Opens a new connection on every call; the caller owns it and must close it.
	 */
	public Connection getConnection() throws Exception {
		JSONObject database = conf.getJSONObject("database");
		return DriverManager.getConnection(database.getString("url"), database.getString("user"), database.getString("password"));
	}

	public BOs getBOs() {
		return bos;
	}

	public UX getUX() {
		return ux;
	}

	public S3 getS3() {
		return s3;
	}

	public String parse(String template, JSONObject model) {
		return parse(template, model, null);
	}

	public String parse(String template, JSONObject model, Map<String, Object> beans) {
		return javascript.parse(template, model, beans, true);
	}

	/**
	 * Each call draws a fresh IV, so the same text encrypts to a different string each time, and
	 * decrypt accepts any of them.
	 */
	public String encrypt(String value) throws Exception {
		return CryptoUtils.base64enc(CryptoUtils.encrypt(secretKey(), value));
	}

	public String decrypt(String value) throws Exception {
		return CryptoUtils.decrypt(secretKey(), Base64.getDecoder().decode(value));
	}

	/**
	 * The AES key is the SHA-256 of the conf's secret.
	 */
	private SecretKeySpec secretKey() throws Exception {
		// Computed again on every call; the same secret always gives the same 32-byte key, which
		// selects AES-256.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(conf.getString("secret").getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
