/*
 * Tests of push handling. Each "push" command delivers a data payload as JSON, and the console
 * prints the broadcasts the SDK sends. Approve pushes produce an approve_session broadcast, or an
 * error when the device, timeout, payload or session is wrong. Unenroll removes the account. Other
 * actions go to registered ServiceHandlers or end in a generic error. The last tests cover how the
 * messaging token is stored and whether it counts as sent.
 */
package com.alrenix.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import com.alrenix.sdk.AlrenixSdk;
import com.alrenix.sdk.SdkState;
import com.alrenix.sdk.ServiceHandler;
import com.alrenix.sdk.SdkStorage;
import com.google.firebase.iid.FirebaseInstanceId;
import com.misavan.host.ConsoleTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushTest extends ConsoleTest {

    private String deviceOf(String userId) throws Exception {
        return server().deviceOf(userId);
    }

    @Test
    public void approveBroadcastsTheSessionThatAuthThenApproves() throws Exception {
        start(null);
        String alice = user();
        enroll(alice);
        // Opens a session on the test server so that the auth that follows has something to
        // approve.
        run("session " + alice + " s-" + alice);

        // The pushed timeout of "60" is asserted as expiry 56000 in the broadcast; the auth reply
        // comes only after the broadcast line.
        assertEquals(Arrays.asList("broadcast com.alrenix.sdk.action.APPROVE_MESSAGE {\"approve_session\":{"
                        + "\"approveCombo\":false,\"userId\":\"" + alice + "\",\"sessionId\":\"s-" + alice + "\",\"serviceId\":null,"
                        + "\"type\":\"Login\",\"body\":null,\"allowActionable\":false,\"hasExtra\":false,\"extras\":null,"
                        + "\"result\":\"UNKNOWN\",\"expiry\":56000}}",
                "<- success \"authenticated\""),
                run("push {\"action\":\"approve\",\"user_id\":\"" + alice + "\",\"device_id\":\"" + deviceOf(alice)
                                + "\",\"session_id\":\"s-" + alice + "\",\"timeout\":\"60\"}",
                        "platform auth {\"userId\":\"" + alice + "\",\"sessionId\":\"s-" + alice + "\"}"));
    }

    @Test
    public void approveWithExtraCarriesTheSessionInfo() throws Exception {
        start(null);
        String alice = user();
        enroll(alice);
        run("session " + alice + " s-" + alice + " [{\"key\":\"browser\",\"value\":\"Firefox\"}]");

        // With has_extra set, the broadcast carries the session's extras fetched from the server
        // instead of null.
        String broadcast = run("push {\"action\":\"approve\",\"user_id\":\"" + alice + "\",\"device_id\":\"" + deviceOf(alice)
                + "\",\"session_id\":\"s-" + alice + "\",\"timeout\":\"60\",\"has_extra\":\"true\"}").get(0);
        assertEquals(true, broadcast.contains("\"hasExtra\":true,\"extras\":[{\"key\":\"browser\",\"value\":\"Firefox\"}]"));
    }

    @Test
    public void badPushesBroadcastTheirErrors() throws Exception {
        start(null);
        String alice = user();
        enroll(alice);
        String device = deviceOf(alice);

        // One push per line, in order: wrong device_id; timeout "4", reported as already timed
        // out; no user_id, rejected as an invalid payload that lists the fields received; an
        // unknown action; and an unknown session with has_extra, which still broadcasts the
        // session but with extras null and the server's Not Found.
        assertEquals(Arrays.asList(
                "broadcast com.alrenix.sdk.action.APPROVE_MESSAGE {\"error\":\"Received approve notification for another device\"}",
                "broadcast com.alrenix.sdk.action.APPROVE_MESSAGE {\"error\":\"Received approve notification for an already timed-out session\"}",
                "broadcast com.alrenix.sdk.action.GENERIC_NOTIFICATION_ERROR {\"error\":\"Invalid payload: {action=approve, device_id=" + device + ", session_id=s, timeout=60}\"}",
                "broadcast com.alrenix.sdk.action.GENERIC_NOTIFICATION_ERROR {\"error\":\"Unknown notification action: dance\"}",
                "broadcast com.alrenix.sdk.action.APPROVE_MESSAGE {\"error\":\"Could not retrieve session info: java.lang.Throwable: Not Found\","
                        + "\"approve_session\":{\"approveCombo\":false,\"userId\":\"" + alice + "\",\"sessionId\":\"no-such-session\","
                        + "\"serviceId\":null,\"type\":\"Login\",\"body\":null,\"allowActionable\":false,\"hasExtra\":true,"
                        + "\"extras\":null,\"result\":\"UNKNOWN\",\"expiry\":56000}}"),
                run("push {\"action\":\"approve\",\"user_id\":\"" + alice + "\",\"device_id\":\"other\",\"session_id\":\"s\",\"timeout\":\"60\"}",
                        "push {\"action\":\"approve\",\"user_id\":\"" + alice + "\",\"device_id\":\"" + device + "\",\"session_id\":\"s\",\"timeout\":\"4\"}",
                        "push {\"action\":\"approve\",\"device_id\":\"" + device + "\",\"session_id\":\"s\",\"timeout\":\"60\"}",
                        "push {\"action\":\"dance\",\"user_id\":\"" + alice + "\",\"device_id\":\"" + device + "\"}",
                        "push {\"action\":\"approve\",\"user_id\":\"" + alice + "\",\"device_id\":\"" + device
                                + "\",\"session_id\":\"no-such-session\",\"timeout\":\"60\",\"has_extra\":\"true\"}"));
    }

    @Test
    public void unenrollRemovesTheAccountThenBroadcasts() throws Exception {
        start(null);
        String alice = user();
        enroll(alice);
        String device = deviceOf(alice);

        // The broadcast repeats the push's user and device ids, and the account is removed by the
        // time it is printed.
        assertEquals(Arrays.asList("broadcast com.alrenix.sdk.action.ACCOUNT_UNENROLL_MESSAGE {\"user_id\":\"" + alice
                        + "\",\"device_id\":\"" + device + "\"}"),
                run("push {\"action\":\"unenroll\",\"user_id\":\"" + alice + "\",\"device_id\":\"" + device + "\"}"));
        assertNull(AlrenixSdk.getInstance().findAccount(alice));
    }

    @Test
    public void otherActionsGoToTheRegisteredServiceHandlers() throws Exception {
        List<String> handled = new ArrayList<>();
        // The handler is registered before the console starts. It returns null for any action but
        // "ring", so "knock" ends in the generic unknown-action error.
        AlrenixSdk.launch(RuntimeEnvironment.getApplication(), new ServiceHandler() {
            @Override
            public NotificationAction createHandler(Service service, Bundle data) {
                return !"ring".equals(data.getString("action")) ? null : new NotificationAction(service, data) {
                    @Override
                    public void execute() {
                        handled.add(data.getString("user_id"));
                    }
                };
            }
        });
        start(null);

        assertEquals(Arrays.asList("broadcast com.alrenix.sdk.action.GENERIC_NOTIFICATION_ERROR {\"error\":\"Unknown notification action: knock\"}"),
                run("push {\"action\":\"knock\",\"user_id\":\"u1\",\"device_id\":\"d1\"}"));
        run("push {\"action\":\"ring\",\"user_id\":\"u2\",\"device_id\":\"d2\"}");
        assertEquals(Arrays.asList("u2"), handled);
    }

    @Test
    public void launchStoresTheInstanceTokenUnsent() throws Exception {
        start(null);
        Context app = RuntimeEnvironment.getApplication();
        // At launch the token comes from FirebaseInstanceId and is stored, but it is marked unsent
        // until a device can sign it.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), SdkStorage.getFcmToken(app));
        assertFalse(SdkStorage.isSentFcmToken(app));
    }

    @Test
    public void aNewTokenIsRegisteredAndAFailedSendIsRetried() throws Exception {
        start(null);
        Context app = RuntimeEnvironment.getApplication();
        run("token before-enrolment");
        assertFalse("no device to sign with yet", SdkStorage.isSentFcmToken(app));

        String alice = user();
        enroll(alice);
        int before = server().calls.size();
        // Sends the stored token once an account exists, then polls up to 5 s for the request to
        // appear in the server's log.
        MessagingService.sendPendingToken(app);
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (server().calls.size() == before && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("200 /usr/v1/pushtokens"), server().calls.subList(before, server().calls.size()));

        // After enrolment a new token is stored and sent at once, so the last logged call is its
        // registration.
        run("token after-enrolment");
        assertEquals("after-enrolment", SdkStorage.getFcmToken(app));
        assertEquals("200 /usr/v1/pushtokens", server().calls.get(server().calls.size() - 1));
        assertEquals(true, SdkStorage.isSentFcmToken(app));
    }

    @Test
    public void aTokenTheServerRefusesStaysUnsent() throws Exception {
        start(null);
        Context app = RuntimeEnvironment.getApplication();
        enroll(user());
        // The server knows no such device, so it refuses the registration.
        setStatic(SdkState.class, "deviceUdid", "unknown-device");
        run("token refused");
        long deadline = System.nanoTime() + 5_000_000_000L;
        // Waits up to 5 s while the sent flag is still true.
        while (SdkStorage.isSentFcmToken(app) && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("403 /usr/v1/pushtokens", server().calls.get(server().calls.size() - 1));
        assertFalse(SdkStorage.isSentFcmToken(app));
    }
}
