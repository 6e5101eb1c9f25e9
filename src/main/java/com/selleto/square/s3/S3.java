/*
 * Wraps an S3 bucket for uploads, downloads, listing, deletion and presigned download URLs.
 * Credentials, bucket and region are set through setters, and init must run before the
 * client-based methods, because the client stays null until then. Presigned URLs instead build
 * their own short-lived presigner from the same fields. Static credentials are used only when both
 * keys are set; otherwise the SDK's default credential lookup applies.
 */
package com.selleto.square.s3;

import com.selleto.square.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

public class S3 {
    private String accessKey;
    private String secretKey;
    private String bucketName;
    private String region;
    /**
     * Stays null until init, so delete, list, head, get and download throw a NullPointerException
     * if called first.
     */
    private S3Client client = null;

    /**
     * Region and credentials are read when the client is built, so changing them later through the
     * setters needs another init to take effect.
     */
    public void init() {
        S3ClientBuilder builder = S3Client.builder().region(Region.of(getRegion()));
        if (accessKey != null && secretKey != null) {
            builder = builder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(getAccessKey(), getSecretKey())));
        }
        client = builder.build();
    }

    /**
     * Deletes the key before putting the new object, so a put that fails after the delete leaves
     * no object at that key. Bucket and client come from the application's S3 instance through
     * App, not from this object's fields.
     */
    public PutObjectResponse upload(File file, String path) throws Exception {
        App.getInstance().getS3().delete(path);
        PutObjectRequest request = PutObjectRequest.builder()
                .bucket(App.getInstance().getS3().getBucketName())
                .key(path)
                .build();
        return App.getInstance().getS3().getClient().putObject(request, RequestBody.fromFile(file));
    }

    public PutObjectResponse upload(byte[] bytes, String path, String contentType) throws Exception {
        App.getInstance().getS3().delete(path);
        PutObjectRequest request = PutObjectRequest.builder()
                .bucket(App.getInstance().getS3().getBucketName())
                .contentType(contentType)
                .key(path)
                .build();
        return App.getInstance().getS3().getClient().putObject(request, RequestBody.fromBytes(bytes));
    }

    /**
     * The stream is read for exactly contentLength bytes, so the length must match the data
     * actually supplied.
     */
    public PutObjectResponse upload(InputStream in, String path, String contentType, long contentLength) throws Exception {
        App.getInstance().getS3().delete(path);
        PutObjectRequest request = PutObjectRequest.builder()
                .bucket(App.getInstance().getS3().getBucketName())
                .contentType(contentType)
                .contentLength(contentLength)
                .key(path)
                .build();
        return App.getInstance().getS3().getClient().putObject(request, RequestBody.fromInputStream(in, contentLength));
    }

    public String getUrl() {
        return getUrl(null);
    }

    /**
     * Returns a GET URL valid for five minutes, or null if presigning fails for any reason.
     * getUrl() passes a null key to this method.
     */
    public String getUrl(String key) {
        try {

            PresignedGetObjectRequest presigned = presignGetObject(key, Duration.ofMinutes(5), null, null);
            return presigned.url().toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Genera un URL pre-firmato (non cifrato) per scaricare un oggetto con
     * Content-Disposition: attachment e il nome file logico desiderato.
     */
    public String getDownloadUrl(String key, String logicalFileName, Duration ttl, String contentType) {
        // A null ttl falls back to five minutes. The Content-Disposition built from the logical
        // name is signed into the URL as a response override, so S3 sends it with the download.
        try {
            String cd = contentDispositionAttachmentUtf8(logicalFileName);
            PresignedGetObjectRequest presigned = presignGetObject(
                    key,
                    Optional.ofNullable(ttl).orElse(Duration.ofMinutes(5)),
                    cd,
                    contentType
            );
            return presigned.url().toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A new presigner is built for each call and closed by the try-with-resources. The disposition
     * and content-type overrides are added only when non-blank, so a null or blank value keeps the
     * stored object's metadata.
     */
    private PresignedGetObjectRequest presignGetObject(String key, Duration ttl, String contentDisposition, String contentType) {
        S3Presigner.Builder pb = S3Presigner.builder()
                .region(Region.of(getRegion()));
        if (accessKey != null && secretKey != null) {
            pb = pb.credentialsProvider(StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(getAccessKey(), getSecretKey())
            ));
        }
        try (S3Presigner presigner = pb.build()) {
            GetObjectRequest.Builder get = GetObjectRequest.builder()
                    .bucket(getBucketName())
                    .key(key);

            if (contentDisposition != null && !contentDisposition.isBlank()) {
                get = get.responseContentDisposition(contentDisposition);
            }
            if (contentType != null && !contentType.isBlank()) {
                get = get.responseContentType(contentType);
            }

            GetObjectPresignRequest presignReq = GetObjectPresignRequest.builder()
                    .signatureDuration(ttl)
                    .getObjectRequest(get.build())
                    .build();

            return presigner.presignGetObject(presignReq);
        }
    }

    /**
     * Build a safe, UTF-8-aware Content-Disposition header for downloads.
     * - "filename" set to an ASCII-sanitized name for old clients
     * - "filename*" set to RFC 5987/6266 UTF-8 encoded name
     */
    private static String contentDispositionAttachmentUtf8(String filename) {
        if (filename == null || filename.isBlank()) {
            filename = "download";
        }
        // Carriage returns, line feeds and double quotes are stripped so the name cannot break the
        // quoted header value.
        String clean = filename.replaceAll("[\\r\\n\"]", ""); // remove illegal chars
        // Every character outside printable ASCII becomes an underscore. For example, "café.pdf"
        // gives fallback "caf_.pdf", while the encoded form is "caf%C3%A9.pdf".
        String fallback = clean.replaceAll("[^\\x20-\\x7E]", "_");
        if (fallback.isBlank()) fallback = "download";
        // URLEncoder writes spaces as "+", which the filename* parameter does not treat as a
        // space. So "my file.pdf" becomes "my+file.pdf" and then "my%20file.pdf".
        String encoded = URLEncoder.encode(clean, StandardCharsets.UTF_8).replace("+", "%20");
        return "attachment; filename=\"" + fallback + "\"; filename*=UTF-8''" + encoded;
    }

    public void delete(String path) {
        DeleteObjectRequest request = DeleteObjectRequest.builder()
                .bucket(getBucketName())
                .key(path)
                .build();
        client.deleteObject(request);
    }

    /**
     * Sends one ListObjects request, so at most one page of keys comes back, which S3 caps at 1000
     * per response. listObjects(prefix) limits that page to keys starting with the prefix.
     */
    public List<String> listObjects() {
        ListObjectsRequest request = ListObjectsRequest.builder().bucket(getBucketName()).build();
        ListObjectsResponse response = client.listObjects(request);
        return response.contents().stream().map(S3Object::key).collect(Collectors.toList());
    }

    public List<String> listObjects(String prefix) {
        ListObjectsRequest request = ListObjectsRequest.builder().bucket(getBucketName()).prefix(prefix).build();
        ListObjectsResponse response = client.listObjects(request);
        return response.contents().stream().map(S3Object::key).collect(Collectors.toList());
    }

    public HeadObjectResponse getObjectMetadata(String path) {
        HeadObjectRequest request = HeadObjectRequest.builder().bucket(getBucketName()).key(path).build();
        return client.headObject(request);
    }

    /**
     * ResponseTransformer.toFile writes to a new file and fails if the destination path already
     * exists.
     */
    public void download(String path, String destinationPath) throws Exception {
        GetObjectRequest request = GetObjectRequest.builder().bucket(getBucketName()).key(path).build();

        ResponseTransformer<GetObjectResponse, GetObjectResponse> transformer = ResponseTransformer.toFile(Paths.get(destinationPath));
        client.getObject(request, transformer);
    }

    /**
     * Buffers the whole object in memory before returning its bytes.
     */
    public byte[] get(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GetObjectRequest request = GetObjectRequest.builder().bucket(getBucketName()).key(path).build();

        ResponseTransformer<GetObjectResponse, GetObjectResponse> transformer = ResponseTransformer.toOutputStream(out);
        client.getObject(request, transformer);
        return out.toByteArray();
    }

    /**
     * A slash is appended when missing, so "docs" is checked as prefix "docs/". One key or common
     * prefix under it is enough to return true, which is why maxKeys is 1.
     */
    public boolean isFolder(String path) {
        ListObjectsV2Request request = ListObjectsV2Request.builder()
                .bucket(getBucketName())
                .prefix(path.endsWith("/") ? path : path + "/")
                .maxKeys(1)
                .build();
        ListObjectsV2Response response = client.listObjectsV2(request);
        return response.contents().size() > 0 || response.commonPrefixes().size() > 0;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * Falls back to eu-west-1 when no region has been set.
     */
    public String getRegion() {
        return Optional.ofNullable(region).orElse("eu-west-1");
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public S3Client getClient() {
        return client;
    }

}
