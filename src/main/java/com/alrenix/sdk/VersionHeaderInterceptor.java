/*
 * Adds an FT-SDK-VERSION header made of the Android release and a fixed SDK version string to each
 * request, replacing any existing value; the string is built once per instance.
 */
package com.alrenix.sdk;

import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class VersionHeaderInterceptor implements Interceptor {
    private String userAgent;

    VersionHeaderInterceptor() {
        this.userAgent = "Android/" + Build.VERSION.RELEASE + " AlrenixKit/1.2.1-5";
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder builder = original.newBuilder();
        builder.header("FT-SDK-VERSION", userAgent);

        return chain.proceed(builder.build());
    }
}
