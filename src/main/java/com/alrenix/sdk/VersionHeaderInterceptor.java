package com.alrenix.sdk;

import android.os.Build;

import java.io.IOException;

import l.a0;
import l.c0;
import l.u;

/**
 * Adds FT-SDK-VERSION, carrying the OS release and SDK version, to every request.
 */
public class VersionHeaderInterceptor implements u {
    private String userAgent;

    VersionHeaderInterceptor() {
        // Built once per instance, since the OS release does not change while the process runs.
        this.userAgent = "Android/" + Build.VERSION.RELEASE + " AlrenixKit/1.2.1-5";
    }

    @Override
    public c0 a(u.a_2 chain) throws IOException {
        a0 original = chain.d();

        a0.a_2 builder = original.f();
        builder.b("FT-SDK-VERSION", userAgent);

        return chain.a(builder.a());
    }
}
