/*
 * An OkHttp interceptor that adds FT-SDK-AUTHORIZATION to every request. Requests with the
 * FTR-DEVICE-SIGNING header are signed with SdkState's UDID and device token. Otherwise, requests
 * with SP-USER-ID are signed with the device id and token of the account found by that id. Both
 * schemes send the signed date in the Date header and a Basic Authorization of "id:hex
 * HMAC-SHA256" over date, method, host, path with query, and body.
 */
package com.alrenix.sdk;

import android.text.TextUtils;
import android.util.Base64;

import com.alrenix.sdk.crypto.CryptoUtils;
import com.alrenix.sdk.crypto.HmacAlgorithm;
import com.alrenix.sdk.crypto.HmacSigner;
import com.alrenix.sdk.model.Account;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Adds the SDK authorization header to outgoing requests and signs device and account requests
 * with an HMAC-SHA256 signature.
 */
class SigningInterceptor implements Interceptor {
    // Timestamp format used for the Date header and the signing string. SimpleDateFormat is not
    // thread-safe, so each use holds its lock.
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", new Locale("en"));

    /**
     * Each of the five segments ends in "\n", including the body segment, which stays empty
     * without a body. Example: a GET to host h, path /x, query a=1 at date D gives
     * "D\nGET\nh\n/x?a=1\n\n".
     */
    private String buildSigningString(String date, Request request) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(date).append("\n");
        stringBuilder.append(request.method()).append("\n"); // POST|PUT|GET|DELETE

        HttpUrl url = request.url();
        stringBuilder.append(url.host()).append("\n"); // host
        stringBuilder.append(url.encodedPath()); // path

        String query = url.encodedQuery();
        if (!TextUtils.isEmpty(query)) {
            stringBuilder.append("?").append(query);
        }
        stringBuilder.append("\n");

        // Body sign
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);

            String contentType = request.header("Content-Type");
            // The body's own media type wins over the Content-Type header. A body with neither
            // takes the else branch and is signed as UTF-8 text.
            if (requestBody.contentType() != null) contentType = requestBody.contentType().toString();

            // For example, "application/json; charset=utf-8" passes the prefix test and is signed
            // as text, while "text/plain" is signed as Base64.
            if (contentType != null && !contentType.startsWith("application/json")) {
                // Non-JSON bodies are signed in Base64
                stringBuilder.append(Base64.encodeToString(buffer.readByteString().toByteArray(), Base64.NO_WRAP));
            } else {
                stringBuilder.append(buffer.readByteString().utf8());
            }
            buffer.close();
        }
        stringBuilder.append("\n"); // finish body signing segment

        return stringBuilder.toString();
    }

    // SCHEME FOR ACCOUNT REQUESTS, WHERE
    //
    // - username:  '<account device id>'
    // - password:  'HEX(HMAC-SHA256(<current_date>\n
    //                               POST/GET/PUT/DELETE\n
    //                               <backend_host>\n
    //                               <path_and_query>\n
    //                               <raw_body or BASE64(<raw_body>)>\n,
    //                               <account device token>))'
    private Response signAccountRequest(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        String userId = original.header("SP-USER-ID");

        Account account;
        try {
            // Any lookup failure is rethrown as IOException carrying only the message, so the call
            // fails like a network error.
            account = AlrenixSdk.getInstance().findAccount(userId);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

        if (account == null) {
            throw new IOException("No account found for the specified userid found in header");
        }

        String date;
        synchronized (dateFormat) {
            date = dateFormat.format(new Date());
        }
        String s = buildSigningString(date, original);

        byte[] bDeviceToken = account.getDeviceToken().getBytes();

        String millSignature;
        try {
            HmacSigner ss = new HmacSigner(HmacAlgorithm.SHA256, bDeviceToken);
            byte[] bSignature = ss.hmacString(s);
            millSignature = CryptoUtils.toHex(bSignature);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Crypto error while computing HMAC request signature");
        }

        // Example: device id "d1" and signature "ab12…" give "d1:ab12…", which is Base64-encoded
        // after "Basic ".
        String encoded = account.getDeviceId() + ":" + millSignature;

        Request.Builder builder = original.newBuilder();
        builder.header("FT-SDK-AUTHORIZATION", AlrenixSdk.getInstance().getAuthHeader());
        builder.header("Date", date);
        builder.header("Authorization", "Basic " + Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP));

        Request signed = builder.build();
        return chain.proceed(signed);
    }

    // SCHEME FOR SDK LIFECYCLE REQUESTS, WHERE
    //
    // - username:  '<device_udid>'
    // - password:  'HEX(HMAC-SHA256(<current_date>\n
    //                               POST/GET/PUT/DELETE\n
    //                               <backend_host>\n
    //                               <path_and_query>\n
    //                               <raw_body or BASE64(<raw_body>)>\n,
    //                               <device_token>))'
    //
    private Response signDeviceRequest(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        String uuid = SdkState.deviceUdid;
        String deviceToken = SdkState.deviceToken;

        // Both values come from SdkState's initialization; if either is empty the request fails
        // here, before anything is sent.
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(deviceToken)) {
            throw new IOException("No deviceUDID or deviceToken found in Shared storage");
        }

        String date;
        synchronized (dateFormat) {
            date = dateFormat.format(new Date());
        }
        String s = buildSigningString(date, original);

        byte[] bDeviceToken = deviceToken.getBytes();

        String millSignature;
        try {
            HmacSigner ss = new HmacSigner(HmacAlgorithm.SHA256, bDeviceToken);
            byte[] bSignature = ss.hmacString(s);
            millSignature = CryptoUtils.toHex(bSignature);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Crypto error while computing HMAC request signature");
        }

        String encoded = uuid + ":" + millSignature;

        Request.Builder builder = original.newBuilder();
        // The marker header only steers intercept and is stripped before sending. SP-USER-ID on
        // account requests is not removed.
        builder.removeHeader("FTR-DEVICE-SIGNING");
        builder.header("FT-SDK-AUTHORIZATION", AlrenixSdk.getInstance().getAuthHeader());
        builder.header("Date", date);
        builder.header("Authorization", "Basic " + Base64.encodeToString(encoded.getBytes(),
                Base64.NO_WRAP));

        Request signed = builder.build();
        return chain.proceed(signed);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        // The device marker is checked first, so a request carrying both headers is signed as a
        // device request.
        if (!TextUtils.isEmpty(original.header("FTR-DEVICE-SIGNING"))) {
            return signDeviceRequest(chain);
        } else if (!TextUtils.isEmpty(original.header("SP-USER-ID"))) {
            return signAccountRequest(chain);
        } else {
            // With neither marker, only the SDK authorization header is added, with no Date or
            // Authorization.
            Request.Builder builder = original.newBuilder();
            builder.header("FT-SDK-AUTHORIZATION", AlrenixSdk.getInstance().getAuthHeader());
            return chain.proceed(builder.build());
        }
    }
}
