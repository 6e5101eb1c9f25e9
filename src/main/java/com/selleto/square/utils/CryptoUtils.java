/*
 * Static crypto helpers: MD5 hex digests of text and files, P-256 key pairs, import of a raw
 * public point, ECDH to turn two keys into an AES key, and AES-GCM whose output carries its own
 * IV. The chain is generateKeyPair or importPublicKey, then generateSecret, then encrypt and
 * decrypt under the same key. decrypt reads exactly the layout encrypt writes: the IV first, then
 * the ciphertext with its 128-bit tag.
 */
package com.selleto.square.utils;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

public class CryptoUtils {
	/**
	 * Shared by key generation and import, so generated and imported keys lie on one curve, as the
	 * ECDH in generateSecret requires.
	 */
	private static final String CURVE = "secp256r1";
	/**
	 * decrypt reads the IV at this fixed length, so changing it makes earlier output unreadable.
	 */
	private static final int IV_LENGTH = 12;

	public static String md5(String value) throws Exception {
		return md5(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String md5(File file) throws Exception {
		return md5(FileUtils.readFileToByteArray(file));
	}

	private static String md5(byte[] bytes) throws Exception {
		// Signum 1 reads the digest as positive; BigInteger drops leading zero bytes, and %032x
		// pads back to 32 hex digits, so a digest starting with 0x0a still gives "0a…".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	/**
	 * An EC key pair on P-256.
	 */
	public static KeyPair generateKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec(CURVE));
		return generator.generateKeyPair();
	}

	public static String base64enc(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Reads the base64 of a raw uncompressed P-256 point: 0x04, then X and Y in 32 bytes each.
	 */
	public static ECPublicKey importPublicKey(String base64) throws Exception {
		byte[] raw = Base64.getDecoder().decode(base64);
		// Byte 0, the 0x04 prefix, is skipped and not checked; bytes 1 to 32 are X and 33 to 64
		// are Y, read as positive numbers.
		ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)), new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
		// The curve name is turned into the full ECParameterSpec that ECPublicKeySpec needs.
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec(CURVE));
		ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
		return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
	}

	/**
	 * ECDH between the two keys; the 32-byte shared secret is the AES-256 key.
	 */
	public static SecretKeySpec generateSecret(ECPublicKey publicKey, ECPrivateKey privateKey) throws Exception {
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(privateKey);
		agreement.doPhase(publicKey, true);
		return new SecretKeySpec(agreement.generateSecret(), "AES");
	}

	/**
	 * AES-GCM with a random 12-byte IV, which comes first in the result.
	 */
	public static byte[] encrypt(SecretKey key, String value) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on each call makes two encryptions of the same text differ.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// 128 is the tag length in bits: doFinal appends a 16-byte tag, so "ciao" (4 bytes) gives
		// 20 bytes and a 32-byte result.
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
		// copyOf makes the array at its final length with the IV in front; arraycopy fills the
		// rest.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return out;
	}

	public static String decrypt(SecretKey key, byte[] bytes) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV comes from the first 12 input bytes; doFinal throws if the tag does not match the
		// key and data.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
		return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
