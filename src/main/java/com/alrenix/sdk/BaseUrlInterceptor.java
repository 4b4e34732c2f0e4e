package com.alrenix.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.alrenix.sdk.storage.AccountDatabase;
import com.alrenix.sdk.model.Account;

import java.io.IOException;
import java.net.URL;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that rewrites the Base URL
 */
class BaseUrlInterceptor implements Interceptor {

    private Context context;

    BaseUrlInterceptor(Context context) {
        this.context = context;
    }

    /**
     * Only the scheme, host and port are taken from baseUrl, and any path in it is ignored. A URL
     * without a port gets 443, even for http.
     */
    private Request rewriteBaseUrl( Request request, String baseUrl ) throws IOException {
        // Extract the base URL for the current request
        String scheme;
        String host;
        int port;
        try {
            URL url    = new URL(baseUrl);
            scheme     = url.getProtocol();
            host       = url.getHost();
            port       = url.getPort() == -1 ? 443 : url.getPort();
        } catch ( Exception e ) {
            throw new IOException( "Malformed Base URL. Cannot send request." );
        }

        // Rewrite the URL
        HttpUrl newUrl = request.url().newBuilder().scheme(scheme).host(host).port(port).build();
        Request.Builder newRequest  = request.newBuilder().url(newUrl);

        // Return the rewritten request
        return newRequest.build();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String baseUrl = request.header( "FTR-BASE-URL" );
        if ( !TextUtils.isEmpty( baseUrl ) ) {
            Request.Builder newRequest = request.newBuilder();
            newRequest.removeHeader("FTR-BASE-URL");

            request = rewriteBaseUrl(newRequest.build(), baseUrl );
        } else {
            String userId = request.header("SP-USER-ID");
            if (TextUtils.isEmpty(userId)) {
                return chain.proceed( request );
            }

            Account account;
            try {
                AccountDatabase db = AccountDatabase.getInstance(this.context);
                account = db.findAccountByUser(userId);
            } catch ( Exception e ) {
                // Database errors are rethrown as IOException, the only checked exception this
                // method may throw.
                throw new IOException( e.getMessage() );
            }

            if ( account == null ) {
                // An SP-USER-ID with no stored account fails the request instead of falling back
                // to baseUrl.
                throw new IOException( "No account found for the specified user-id found in header" );
            }

            String apiServerBaseUrl = account.getApiServerBaseUrl();
            if ( TextUtils.isEmpty( apiServerBaseUrl ) ) {
                return chain.proceed(request);
            }
            request = rewriteBaseUrl(request, apiServerBaseUrl);
        }
        return chain.proceed(request);
    }
}
