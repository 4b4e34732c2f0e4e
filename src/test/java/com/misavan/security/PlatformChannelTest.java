/*
 * Tests of the "platform" channel through the console: handing over view URIs, storing the shared
 * user, opening the app's settings, and the reply to unknown methods.
 */
package com.misavan.security;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.misavan.host.ConsoleTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class PlatformChannelTest extends ConsoleTest {

    @Test
    public void getSharedUriHandsEachViewUriOnce() throws Exception {
        // The launch URI is returned once and then null; a later "view" command supplies a new URI
        // for the next call.
        start("com.misavan.security://launch");
        assertEquals(Arrays.asList(
                "<- success \"com.misavan.security://launch\"",
                "<- success null",
                "<- success \"com.misavan.security://later\""),
                run("platform getSharedUri", "platform getSharedUri",
                        "view com.misavan.security://later", "platform getSharedUri"));
    }

    @Test
    public void shareUserStoresTheJson() throws Exception {
        start(null);
        // The JSON string is stored as given under the "json" key of the shared preferences file.
        assertEquals(Arrays.asList("<- success true"), run("platform shareUser \"{\\\"id\\\":7}\""));
        assertEquals("{\"id\":7}", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.misavan.shared.user", Context.MODE_PRIVATE).getString("json", null));
    }

    @Test
    public void openSettingsOpensThisAppsDetails() throws Exception {
        start(null);
        // The reply comes first, then the settings intent for this package's details screen.
        assertEquals(Arrays.asList("<- success null",
                "started android.settings.APPLICATION_DETAILS_SETTINGS package:com.misavan.security null"),
                run("platform openSettings"));
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        start(null);
        // Any method the channel does not handle answers notImplemented.
        assertEquals(Arrays.asList("<- notImplemented"), run("platform unknown"));
    }
}
