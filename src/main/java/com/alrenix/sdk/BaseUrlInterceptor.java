package com.alrenix.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.alrenix.sdk.storage.AccountDatabase;
import com.alrenix.sdk.model.Account;

import java.io.IOException;
import java.net.URL;

import l.a0;
import l.c0;
import l.t;
import l.u;

/**
 * Interceptor that rewrites the Base URL
 */
class BaseUrlInterceptor implements u {

    private Context context;

    BaseUrlInterceptor(Context context) {
        this.context = context;
    }

    /**
     * Only the scheme, host and port are taken from baseUrl, and any path in it is ignored. A URL
     * without a port gets 443, even for http.
     */
    private a0 rewriteBaseUrl( a0 request, String baseUrl ) throws IOException {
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
        t newUrl = request.g().i().d(scheme).b(host).a(port).a();
        a0.a_2 newRequest  = request.f().a(newUrl);

        // Return the rewritten request
        return newRequest.a();
    }

    @Override
    public c0 a(u.a_2 chain) throws IOException {
        a0 request = chain.d();
        String baseUrl = request.a( "FTR-BASE-URL" );
        if ( !TextUtils.isEmpty( baseUrl ) ) {
            a0.a_2 newRequest = request.f();
            newRequest.a("FTR-BASE-URL");

            request = rewriteBaseUrl(newRequest.a(), baseUrl );
        } else {
            String userId = request.a("SP-USER-ID");
            if (TextUtils.isEmpty(userId)) {
                return chain.a( request );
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
                return chain.a(request);
            }
            request = rewriteBaseUrl(request, apiServerBaseUrl);
        }
        return chain.a(request);
    }
}
