package com.misavan.security;

import static org.junit.Assert.assertEquals;

import com.alrenix.sdk.AlrenixSdk;
import com.misavan.host.ConsoleTest;

import org.junit.Test;

public class MainActivityTest extends ConsoleTest {

    @Test
    public void startLaunchesAlrenixWithTheConfigurationFromStrings() throws Exception {
        start(null);

        assertEquals("1.0.0", AlrenixSdk.getInstance().getAppVersion());
    }
}
