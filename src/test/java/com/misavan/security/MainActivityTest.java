/*
 * Checks that starting the app launches the Alrenix SDK from the app's string configuration, and
 * that a package without that configuration is refused and leaves no SDK instance.
 */
package com.misavan.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;

import com.alrenix.sdk.AlrenixSdk;
import com.misavan.host.ConsoleTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends ConsoleTest {

    @Test
    public void startLaunchesAlrenixWithTheConfigurationFromStrings() throws Exception {
        start(null);

        // The app version comes from the configuration loaded at launch.
        assertEquals("1.0.0", AlrenixSdk.getInstance().getAppVersion());
    }

    @Test
    public void anInvalidConfigurationIsRejectedAndLeavesNoInstance() {
        // A package with no ftr_ strings and no version.
        Context other = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return "com.example.unknown";
            }
        };
        // newProcess cleared any earlier instance, so getInstance throwing shows that the failed
        // launch stored none.
        assertThrows(IllegalArgumentException.class, () -> AlrenixSdk.launch(other));
        assertThrows(IllegalArgumentException.class, AlrenixSdk::getInstance);
    }
}
