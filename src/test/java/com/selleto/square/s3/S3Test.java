/*
 * Uses the S3 client that App builds from the conf's s3 section to store, read, list, link and
 * delete objects. It also uses S3Upload for a two-part multipart upload, whose parts go by plain
 * PUTs to the URLs begin returns. Each test works under a random t-<uuid>/ prefix and deletes what
 * it wrote.
 */
package com.selleto.square.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleto.square.TestApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3Test {
	private static S3 s3;

	@BeforeAll
	static void start() throws Exception {
		// getS3 is null when the conf has no s3 section, so these tests need one.
		s3 = TestApp.start().getS3();
	}

	@Test
	void storeAndFetch(@TempDir Path dir) throws Exception {
		String folder = "t-" + UUID.randomUUID() + "/";
		File file = dir.resolve("in.txt").toFile();
		Files.writeString(file.toPath(), "from a file");
		s3.upload("from bytes".getBytes(StandardCharsets.UTF_8), folder + "bytes.txt", "text/plain");
		s3.upload(file, folder + "file.txt");
		// 13 is the byte length of "from a stream", passed as the content length.
		s3.upload(new ByteArrayInputStream("from a stream".getBytes(StandardCharsets.UTF_8)), folder + "stream.txt", "text/plain", 13);

		assertEquals("from a stream", new String(s3.get(folder + "stream.txt"), StandardCharsets.UTF_8));
		File copy = dir.resolve("copy.txt").toFile();
		s3.download(folder + "file.txt", copy.getPath());
		assertEquals("from a file", Files.readString(copy.toPath()));
		// Full keys under the prefix, expected in name order.
		assertEquals(List.of(folder + "bytes.txt", folder + "file.txt", folder + "stream.txt"), s3.listObjects(folder));
		// "from bytes" is 10 bytes.
		assertEquals(10L, s3.getObjectMetadata(folder + "bytes.txt").contentLength());
		// The prefix is given without its trailing slash and still counts as a folder.
		assertTrue(s3.isFolder(folder.substring(0, folder.length() - 1)));

		HttpURLConnection get = (HttpURLConnection) new URL(s3.getUrl(folder + "bytes.txt")).openConnection();
		assertEquals("from bytes", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		HttpURLConnection download = (HttpURLConnection) new URL(s3.getDownloadUrl(folder + "bytes.txt", "résumé.txt", null, null)).openConnection();
		assertEquals("from bytes", new String(download.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// The plain filename has each non-ASCII character replaced by _; filename* carries the
		// UTF-8 name percent-encoded, é becoming %C3%A9.
		assertEquals("attachment; filename=\"r_sum_.txt\"; filename*=UTF-8''r%C3%A9sum%C3%A9.txt", download.getHeaderField("Content-Disposition"));

		for (String key : s3.listObjects(folder)) {
			s3.delete(key);
		}
		// With every key deleted, the prefix is no longer a folder.
		assertFalse(s3.isFolder(folder));
	}

	@Test
	void multipartUpload() throws Exception {
		String key = "t-" + UUID.randomUUID() + "/big.bin";
		// 5 MiB, the S3 minimum for every part but the last, lets the 4-byte tail follow as part
		// two.
		byte[] first = new byte[5 * 1024 * 1024];
		first[0] = 1;
		byte[] second = "tail".getBytes(StandardCharsets.UTF_8);
		S3Upload upload = new S3Upload();
		// begin returns the uploadId and one entry per part, each with its url and partNumber.
		JSONObject begun = upload.begin(key, 2, "application/octet-stream");
		JSONArray parts = begun.getJSONArray("parts");
		JSONArray done = new JSONArray();
		for (int i = 0; i < parts.length(); i++) {
			HttpURLConnection put = (HttpURLConnection) new URL(parts.getJSONObject(i).getString("url")).openConnection();
			put.setRequestMethod("PUT");
			put.setDoOutput(true);
			put.getOutputStream().write(i == 0 ? first : second);
			assertEquals(200, put.getResponseCode());
			// end needs each partNumber paired with the ETag its PUT returned.
			done.put(new JSONObject().put("partNumber", parts.getJSONObject(i).getInt("partNumber")).put("eTag", put.getHeaderField("ETag")));
		}
		upload.end(key, begun.getString("uploadId"), done);

		byte[] stored = s3.get(key);
		// 5,242,880 + 4 = 5,242,884 bytes; the marker byte and the tail show the parts were joined
		// in order.
		assertEquals(first.length + second.length, stored.length);
		assertEquals(1, stored[0]);
		assertArrayEquals(second, java.util.Arrays.copyOfRange(stored, first.length, stored.length));
		s3.delete(key);
	}
}
