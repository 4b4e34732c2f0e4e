/*
 * Classifies a payload string by how many colon-separated parts it has and decodes it into named
 * fields. The constructor fixes the type once, while getFields decodes again on every call and
 * returns null for Unknown or malformed input.
 */
package com.alrenix.sdk.payload;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

public class PayloadParser {

    public enum PayloadType {
        Activation,
        Authentication,
        Unknown
    }

    private String payload;
    private PayloadType type;

    public PayloadParser(String payload) {
        this.payload = payload;
        PayloadType type = PayloadType.Unknown;
        // Example: "a:b" splits into two parts and is Authentication. A string with no colon is
        // Activation, and "a:b:c" gives three parts and stays Unknown. Because split drops
        // trailing empty parts, "a:" counts as one part.
        switch (payload.split(":").length) {
            case 1:
                type = PayloadType.Activation;
                break;
            case 2:
                type = PayloadType.Authentication;
                break;
        }
        this.type = type;
    }

    private Map<String, String> decodeActivation() {
        String decoded;
        try {
            // Any decode failure, such as invalid Base64, yields null rather than an exception.
            byte[] data = Base64.decode(payload.getBytes(), Base64.URL_SAFE);
            decoded = new String(data);
        } catch (Exception e) {
            return null;
        }
        String[] tokens = decoded.split(":");
        // The decoded text must hold the random part, the user id and the host, with an optional
        // fourth part for the port. Example: "r:u:host" becomes ft_api_server "host:443", and
        // "r:u:host:8443" keeps port 8443.
        if (tokens.length != 3 && tokens.length != 4)
            return null;
        Map<String, String> decodedData = new HashMap<>();
        decodedData.put("activation_code_random_part", tokens[0]);
        decodedData.put("user_id", tokens[1]);
        // Port defaults to 443 when the payload carries none
        decodedData.put("ft_api_server", tokens[2] + ":" + (tokens.length == 4 ? tokens[3] : "443"));
        return decodedData;
    }

    private Map<String, String> decodeAuthentication() {
        final String[] tokens = payload.split(":");
        if (tokens.length != 2)
            return null;
        Map<String, String> decodedData = new HashMap<>();
        decodedData.put("user_id", tokens[0]);
        decodedData.put("session_token", tokens[1]);
        return decodedData;
    }



    public PayloadType getType() {
        return type;
    }

    public Map<String, String> getFields() {
        if (type == PayloadType.Activation) {
            return decodeActivation();
        }
        else if (type == PayloadType.Authentication) {
            return decodeAuthentication();
        }
        else {
            return null;
        }
    }
}
