/*
 * Builds credentials from a scanned payload string through PayloadParser, returning null when the
 * parser finds no known type or its decoding fails. Only the user id and the API server are kept.
 * An authentication payload carries no server field, so getApiServer returns null for it.
 */
package com.alrenix.sdk.payload;

import java.util.Map;

public class PayloadCredentials {

    private String userId;
    private String apiServer;

    static {
        String[] authenticationTags = new String[] {
                "user_id",
                "session_token"
        };
        String[] activationTags = new String[] {
                "activation_code"
        };
    }

    public static PayloadCredentials parse(String qr) {
        PayloadParser parser = new PayloadParser(qr);
        Map<String, String> values = parser.getFields();
        if (values == null || parser.getType() == PayloadParser.PayloadType.Unknown)
            return null;

        PayloadCredentials credentials = new PayloadCredentials();
        credentials.userId = values.get("user_id");
        final String sessionToken = values.get("session_token");
        credentials.apiServer = values.get("ft_api_server");

        return credentials;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getUserId() {
        return userId;
    }
}
