/*
 * Tests of the "commons" channel through the console: whether a URI can be opened, opening it, the
 * environment values, and data shared with and loaded from the partner app.
 */
package com.misavan.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misavan.host.ConsoleTest;

import org.junit.Test;

import java.util.Arrays;

public class CommonsChannelTest extends ConsoleTest {

    @Test
    public void canLaunchAnswersWhetherAnAppOpensTheUri() throws Exception {
        start(null);
        // A scheme the app handles answers true; an unknown scheme answers false.
        assertEquals(Arrays.asList("<- success true", "<- success false"),
                run("commons canLaunch \"com.misavan.security://open\"", "commons canLaunch \"nosuchscheme://x\""));
    }

    @Test
    public void launchOpensTheUriInThePartnerApp() throws Exception {
        start(null);
        // The reply is printed before the started VIEW intent; the trailing null is printed with
        // the intent.
        assertEquals(Arrays.asList(
                "<- success true",
                "started android.intent.action.VIEW com.misavan.security://open null"),
                run("commons launch \"com.misavan.security://open\""));
    }

    @Test
    public void getEnvironmentAnswersTheConfiguredValues() throws Exception {
        start(null);
        String reply = run("commons getEnvironment").get(0);
        // Only the prefix and two fields are checked, so other environment fields may change
        // without breaking this test.
        assertTrue(reply, reply.startsWith("<- success {\"envName\":\"local\","));
        assertTrue(reply, reply.contains("\"appId\":\"com.misavan.security\",")
                && reply.contains("\"partnerAppId\":\"com.misavan.security\","));
    }

    @Test
    public void sharedDataIsLoadedThroughThePartnersProvider() throws Exception {
        start(null);
        // A key that was never shared loads as an empty string, not null.
        assertEquals(Arrays.asList("<- success true", "<- success \"v1\"", "<- success \"\""),
                run("commons shareData {\"type\":\"token\",\"data\":\"v1\"}",
                        "commons loadData \"token\"", "commons loadData \"other\""));
    }
}
