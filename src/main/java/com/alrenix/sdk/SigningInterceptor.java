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

import l.a0;
import l.b0;
import l.c0;
import l.t;
import l.u;
import m.c_2;

/**
 * Adds the SDK authorization header to outgoing requests and signs device and account requests
 * with an HMAC-SHA256 signature.
 */
class SigningInterceptor implements u {
    // Timestamp format used for the Date header and the signing string
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", new Locale("en"));

    /**
     * The signing string is date, method, host, path with query, and body, each followed by a
     * newline. For a GET of /a?b=1 with no body, the last two lines are "/a?b=1" and an empty
     * line.
     */
    private String buildSigningString(String date, a0 request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(date).append("\n");
        stringBuilder.append(request.e()).append("\n"); // POST|PUT|GET|DELETE

        t url = request.g();
        stringBuilder.append(url.g()).append("\n"); // host
        stringBuilder.append(url.c()); // path

        String query = url.e();
        // "?" is added only for a non-empty query, so a plain path is signed as it stands.
        if (!TextUtils.isEmpty(query)) {
            stringBuilder.append("?").append(query);
        }
        stringBuilder.append("\n");

        // Body sign
        b0 requestBody = request.a();
        if (requestBody != null) {
            c_2 buffer = new c_2();
            requestBody.a(buffer);

            String contentType = request.a("Content-Type");
            // The body's own content type overrides the Content-Type header.
            if (requestBody.b() != null) contentType = requestBody.b().toString();

            // A null content type takes the plain-text branch, the same as JSON.
            if (contentType != null && !contentType.startsWith("application/json")) {
                // Non-JSON bodies are signed in Base64
                stringBuilder.append(Base64.encodeToString(buffer.e().d(), Base64.NO_WRAP));
            } else {
                stringBuilder.append(buffer.e().s());
            }
            buffer.close();
        }
        // Appended even when there is no body, so the string always has the same number of lines.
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
    private c0 signAccountRequest(u.a_2 chain) throws IOException {
        a0 original = chain.d();
        String userId = original.a("SP-USER-ID");

        Account account;
        try {
            account = AlrenixSdk.getInstance().findAccount(userId);
        } catch (Exception e) {
            // Any lookup error fails the call instead of sending it unsigned.
            throw new IOException(e.getMessage());
        }

        if (account == null) {
            throw new IOException("No account found for the specified userid found in header");
        }

        // The same date string goes into the signature and the Date header. Formatting it twice
        // could straddle a second boundary.
        String date = dateFormat.format(new Date());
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

        // Basic credentials are "<device id>:<hex HMAC>", Base64-encoded without line breaks.
        String encoded = account.getDeviceId() + ":" + millSignature;

        a0.a_2 builder = original.f();
        builder.b("FT-SDK-AUTHORIZATION", AlrenixSdk.getInstance().getAuthHeader());
        builder.b("Date", date);
        builder.b("Authorization", "Basic " + Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP));

        a0 signed = builder.a();
        return chain.a(signed);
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
    private c0 signDeviceRequest(u.a_2 chain) throws IOException {
        a0 original = chain.d();
        String uuid = SdkState.deviceUdid;
        String deviceToken = SdkState.deviceToken;

        // Both values come from SdkState.loadState. The request fails rather than going out
        // unsigned.
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(deviceToken)) {
            throw new IOException("No deviceUDID or deviceToken found in Shared storage");
        }

        // One date string is shared by the signature and the Date header.
        String date = dateFormat.format(new Date());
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

        a0.a_2 builder = original.f();
        builder.a("FTR-DEVICE-SIGNING");
        builder.b("FT-SDK-AUTHORIZATION", AlrenixSdk.getInstance().getAuthHeader());
        builder.b("Date", date);
        builder.b("Authorization", "Basic " + Base64.encodeToString(encoded.getBytes(),
                Base64.NO_WRAP));

        a0 signed = builder.a();
        return chain.a(signed);
    }

    @Override
    public c0 a(u.a_2 chain) throws IOException {
        a0 original = chain.d();

        // FTR-DEVICE-SIGNING takes precedence over SP-USER-ID. Requests with neither get only the
        // SDK authorization header.
        if (!TextUtils.isEmpty(original.a("FTR-DEVICE-SIGNING"))) {
            return signDeviceRequest(chain);
        } else if (!TextUtils.isEmpty(original.a("SP-USER-ID"))) {
            return signAccountRequest(chain);
        } else {
            a0.a_2 builder = original.f();
            builder.b("FT-SDK-AUTHORIZATION", AlrenixSdk.getInstance().getAuthHeader());
            return chain.a(builder.a());
        }
    }
}
