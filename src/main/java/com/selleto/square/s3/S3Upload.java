/*
 * Runs a browser-side multipart upload to the application's S3 bucket in two calls. begin opens
 * the multipart upload and returns its id with one presigned part-upload URL per part. The client
 * then uploads each part to its URL and keeps the ETag S3 returns. end receives those part numbers
 * and ETags under the same file name and upload id and asks S3 to assemble the object. Its
 * location is returned as fileUrl.
 */
package com.selleto.square.s3;

import com.selleto.square.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.PresignedUploadPartRequest;
import software.amazon.awssdk.services.s3.presigner.model.UploadPartPresignRequest;

public class S3Upload {

    /**
     * The file name is used as the object key, and partCount decides how many part URLs are
     * signed. A partCount of 0 returns an empty parts array.
     */
    public JSONObject begin(String fileName, int partCount, String contentType) {
        final S3 s3 = App.getInstance().getS3();
        // The presigner is always given static credentials built from the configured access and
        // secret keys.
        AwsBasicCredentials awsCreds = AwsBasicCredentials.create(s3.getAccessKey(), s3.getSecretKey());

        CreateMultipartUploadRequest createRequest = CreateMultipartUploadRequest.builder()
                .bucket(s3.getBucketName())
                .key(fileName)
                .contentType(contentType)
                .build();
        // S3 returns the upload id that every part URL and the final completion must carry.
        CreateMultipartUploadResponse createResponse = s3.getClient().createMultipartUpload(createRequest);

        String uploadId = createResponse.uploadId();

        List<JSONObject> presignedUrls = new ArrayList<>();

        // Crea il presigner
        try (S3Presigner presigner = S3Presigner.builder()
                .region(Region.of(s3.getRegion()))
                .credentialsProvider(StaticCredentialsProvider.create(awsCreds))
                .build()) {

            // Part numbers start at 1, so a partCount of 3 produces URLs for parts 1, 2 and 3,
            // each valid for one hour.
            for (int i = 1; i <= partCount; i++) {
                UploadPartPresignRequest presignRequest = UploadPartPresignRequest.builder()
                        .signatureDuration(Duration.ofHours(1))
                        .uploadPartRequest(UploadPartRequest.builder()
                                .bucket(s3.getBucketName())
                                .key(fileName)
                                .uploadId(uploadId)
                                .partNumber(i)
                                .build())
                        .build();
                PresignedUploadPartRequest presignedRequest = presigner.presignUploadPart(presignRequest);

                // Aggiungi l'URL del part al JSONObject come oggetto
                JSONObject partObject = new JSONObject();
                partObject.put("partNumber", i);
                partObject.put("url", presignedRequest.url().toString());
                presignedUrls.add(partObject);
            }
        }

        // Prepara il JSONObject di risposta
        JSONObject responseJson = new JSONObject();
        responseJson.put("uploadId", uploadId);
        // The response has the form {"uploadId": id, "parts": [{"partNumber": n, "url": u}, ...]},
        // and the client must send uploadId back to end.
        responseJson.put("parts", new JSONArray(presignedUrls));
        return responseJson;
    }


    /**
     * Each entry in parts must carry an int partNumber and the string eTag from that part's upload
     * response; getInt and getString throw if either is missing.
     */
    public JSONObject end(String fileName, String uploadId, JSONArray parts) {
        S3 s3 = App.getInstance().getS3();

        List<CompletedPart> completedParts = new ArrayList<>();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            CompletedPart completedPart = CompletedPart.builder()
                    .partNumber(part.getInt("partNumber"))
                    .eTag(part.getString("eTag"))
                    .build();
            completedParts.add(completedPart);
        }

        CompleteMultipartUploadRequest completeRequest = CompleteMultipartUploadRequest.builder()
                .bucket(s3.getBucketName())
                .key(fileName)
                .uploadId(uploadId)
                .multipartUpload(CompletedMultipartUpload.builder().parts(completedParts).build())
                .build();

        // Completion makes S3 assemble the listed parts into one object under fileName. The
        // response's location becomes fileUrl.
        CompleteMultipartUploadResponse completeResponse = s3.getClient().completeMultipartUpload(completeRequest);
        JSONObject responseJson = new JSONObject();
        responseJson.put("fileUrl", completeResponse.location());
        return responseJson;
    }
}
