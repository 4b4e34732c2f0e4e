package com.misavan.security;

import static org.junit.Assert.assertEquals;

import com.alrenix.sdk.AlrenixSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLaunchesAlrenixWithTheConfigurationFromStrings() {
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("1.0.0", AlrenixSdk.getInstance().getAppVersion());
    }
}
