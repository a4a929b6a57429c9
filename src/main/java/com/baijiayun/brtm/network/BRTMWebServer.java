/*
 * Wraps each web API call in an Observable that runs a blocking HttpURLConnection request on the
 * RxJava io scheduler when it is subscribed. getObservableOfEnterRoom stores the server root in
 * baseUrl, and every later request puts that root before its path, so the enter call has to be
 * subscribed before any other. Uploads are built by hand in memory as a multipart/form-data body,
 * and reads are GET requests with an encoded query string. request() checks both the HTTP status
 * and the reply's code. The upload and remark callers then turn the reply's data object into a
 * model with BRTMJsonUtils.
 */
package com.baijiayun.brtm.network;

import com.baijiayun.brtm.models.BRTMConfig;
import com.baijiayun.brtm.models.BRTMUploadDocModel;
import com.baijiayun.brtm.models.response.BRTMRemarkInfoModel;
import com.baijiayun.brtm.models.response.BRTMShortResult;
import com.baijiayun.brtm.util.BRTMJsonUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/** HTTP client of the web API: enter room, document upload, conversion progress, page images and notes. */
public class BRTMWebServer {
    /**
     * Separates the parts of the upload body. It is written between the parts and also named in
     * the Content-Type header, so the two uses must stay equal.
     */
    private static final String BOUNDARY = "----BRTMFormBoundary7d93a1c5";

    /**
     * Server root with no trailing slash. It is volatile because one io thread writes it and later
     * requests read it on other io threads.
     */
    private volatile String baseUrl = "";

    public Observable<BRTMShortResult> getObservableOfEnterRoom(BRTMConfig config) {
        return io(() -> {
            // Strips one trailing slash, so host/api/ becomes host/api and paths that start with
            // '/' do not produce a double slash.
            baseUrl = config.webServerUrl.endsWith("/")
                    ? config.webServerUrl.substring(0, config.webServerUrl.length() - 1) : config.webServerUrl;
            // The whole config is serialized to JSON as the POST body, and the checked reply is
            // returned as it is.
            return request("/room/enter", "application/json; charset=utf-8",
                    BRTMJsonUtils.toString(config).getBytes("UTF-8"));
        });
    }

    public Observable<BRTMUploadDocModel> requestUploadDocumentWithProgress(String roomToken, String jwt, String roomId,
                                                                           String filePath, boolean isAnimation, boolean isImage) {
        // The whole file is read into memory before sending, so the body size is the file size
        // plus the part headers. setFixedLengthStreamingMode in request() needs that total length
        // up front.
        return io(() -> {
            File file = new File(filePath);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Name/value pairs flattened into one array, which the loop walks two at a time. A
            // null value is sent as an empty field, and the booleans are sent as 1 or 0.
            String[] fields = {"room_id", roomId, "token", roomToken, "jwt", jwt,
                    "is_animation", isAnimation ? "1" : "0", "is_image", isImage ? "1" : "0"};
            for (int i = 0; i < fields.length; i += 2) {
                write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                        + (fields[i + 1] == null ? "" : fields[i + 1]) + "\r\n");
            }
            // The file part is written last, with the file's base name and a generic binary
            // content type.
            write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            // readAll closes the FileInputStream. A missing file throws FileNotFoundException,
            // which fromCallable passes to the subscriber as onError.
            body.write(readAll(new FileInputStream(file)));
            // The leading CRLF ends the file content, and the closing boundary carries the
            // trailing "--".
            write(body, "\r\n--" + BOUNDARY + "--\r\n");
            BRTMShortResult result = request("/doc/upload", "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
            // The reply's data must be a JSON object; it is mapped onto the upload model with the
            // shared Gson.
            return BRTMJsonUtils.parseJsonObject(result.data.getAsJsonObject(), BRTMUploadDocModel.class);
        });
    }

    public Observable<BRTMShortResult> requestTransferProgress(String roomId, String roomToken, String fid) {
        // A GET request: a null body makes request() skip the POST setup, and all three values
        // travel URL-encoded in the query.
        return io(() -> request("/doc/progress" + query("room_id", roomId, "token", roomToken, "fid", fid), null, null));
    }

    public Observable<BRTMShortResult> requestDocumentImages(String roomId, String roomToken, String fileId) {
        return io(() -> request("/doc/images" + query("room_id", roomId, "token", roomToken, "fid", fileId), null, null));
    }

    public Observable<BRTMRemarkInfoModel> requestDocumentRemark(String docId, String roomId, String roomToken) {
        return io(() -> {
            // Same GET path as the other reads, except that data is then unwrapped into the remark
            // model.
            BRTMShortResult result = request("/doc/remark" + query("doc_id", docId, "room_id", roomId, "token", roomToken), null, null);
            return BRTMJsonUtils.parseJsonObject(result.data.getAsJsonObject(), BRTMRemarkInfoModel.class);
        });
    }

    /**
     * Defers the callable until subscription and runs it on the io scheduler, where a thrown
     * exception becomes onError. Results are not moved to the main thread here, so callers pick
     * their own observeOn.
     */
    private static <T> Observable<T> io(Callable<T> call) {
        return Observable.fromCallable(call).subscribeOn(Schedulers.io());
    }

    /** GET without a body, else POST; a non-2xx status or a code other than 0 is an IOException. */
    private BRTMShortResult request(String path, String contentType, byte[] body) throws IOException {
        // The finally block disconnects this connection whatever the outcome.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            // Timeouts in milliseconds: 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends the known byte count as Content-Length instead of
                // buffering or chunking the body.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // For a GET nothing has been written yet, so getResponseCode sends the request and
            // waits for the status line.
            int status = connection.getResponseCode();
            // Any status outside 200..299, for example 404, becomes an IOException naming the
            // status and the path, and the error body is never read.
            if (status < 200 || status > 299) throw new IOException("HTTP " + status + " " + path);
            // The body is decoded as UTF-8 and parsed by the shared Gson. An empty body parses to
            // null, which the next check rejects.
            BRTMShortResult result = BRTMJsonUtils.parseString(new String(readAll(connection.getInputStream()), "UTF-8"),
                    BRTMShortResult.class);
            if (result == null) throw new IOException("empty reply " + path);
            // Code 0 means success. Otherwise the server's msg becomes the exception message, or
            // "code N" when msg is absent, so code 7 with no msg gives "code 7".
            if (result.code != 0) throw new IOException(result.msg != null ? result.msg : "code " + result.code);
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * pairs must alternate name and value and have an even length. Only the values are encoded;
     * the names are appended raw.
     */
    private static String query(String... pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // '?' goes before the first pair and '&' before the rest. URLEncoder writes a space as
            // '+', which is turned into %20, so "a b" becomes a%20b, while a literal plus is
            // already %2B and stays as it is.
            sb.append(i == 0 ? '?' : '&').append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and closes it through try-with-resources; that
     * includes the response stream passed in by request().
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
