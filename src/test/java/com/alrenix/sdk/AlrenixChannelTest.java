package com.alrenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrenix.sdk.model.Account;
import com.misavan.host.ConsoleTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AlrenixChannelTest extends ConsoleTest {

    private List<String> callsFrom(int index) {
        List<String> calls = server().calls;
        return calls.subList(index, calls.size());
    }

    @Test
    public void enrollStoresTheAccountWithItsSecretsEncrypted() throws Exception {
        start(null);
        String alice = user();
        assertEquals(Arrays.asList("<- success \"enrolled\""), enroll(alice));

        Account account = AlrenixSdk.getInstance().findAccount(alice);
        assertEquals(64, account.getDeviceToken().length());
        assertEquals(40, account.getTotpSeed().length());
        assertEquals("https://127.0.0.1:8443", account.getApiServerBaseUrl());
        assertEquals(SdkState.deviceToken, SdkStorage.decryptDeviceToken(RuntimeEnvironment.getApplication(), SdkState.deviceUdid));
    }

    @Test
    public void aSecondUserIsEnrolledAfterTheAccountsStatus() throws Exception {
        start(null);
        String alice = user();
        String bob = user();
        enroll(alice);
        String code = code(bob);
        int before = server().calls.size();

        assertEquals(Arrays.asList("<- success \"enrolled\""), run("platform enroll \"" + code + "\""));
        assertEquals(Arrays.asList("200 /usr/v1/accounts_status", "200 /usr/v1/multi_enroll", "200 /usr/v1/mobile/totp"),
                callsFrom(before));
        assertEquals(2, AlrenixSdk.getInstance().getAccounts().size());
    }

    @Test
    public void badCodesFailAfterOneRetry() throws Exception {
        start(null);
        assertEquals(Arrays.asList("<- error ALRENIX_UNAVAILABLE Error while parsing activation code from input: not-a-code!"),
                run("platform enroll \"not-a-code!\""));

        String unknown = java.util.Base64.getUrlEncoder().encodeToString("r:nobody:127.0.0.1:8443".getBytes());
        int before = server().calls.size();
        assertEquals(Arrays.asList("<- error ALRENIX_UNAVAILABLE Not Found"), run("platform enroll \"" + unknown + "\""));
        assertEquals(Arrays.asList("404 /usr/v1/multi_enroll", "404 /usr/v1/multi_enroll"), callsFrom(before));
    }

    @Test
    public void aFailedAccountsStatusRemovesTheAccountsBeforeEnrolling() throws Exception {
        start(null);
        String alice = user();
        String bob = user();
        enroll(alice);
        server().forget(alice);

        assertEquals(Arrays.asList("<- success \"enrolled\""), enroll(bob));
        assertNull(AlrenixSdk.getInstance().findAccount(alice));
        assertNotNull(AlrenixSdk.getInstance().findAccount(bob));
    }

    @Test
    public void authApprovesAnOpenSessionWithBothSignatures() throws Exception {
        start(null);
        String alice = user();
        enroll(alice);
        run("session " + alice + " s-" + alice + " [{\"key\":\"ip\",\"value\":\"10.1.2.3\"}]");

        assertEquals(Arrays.asList("<- success \"authenticated\""),
                run("platform auth {\"userId\":\"" + alice + "\",\"sessionId\":\"s-" + alice + "\"}"));
        assertEquals("approve", server().replyOf("s-" + alice));
        assertEquals(Arrays.asList(
                "<- error ALRENIX_UNAVAILABLE Authentication unavailable",
                "<- error ALRENIX_UNAVAILABLE Authentication unavailable"),
                run("platform auth {\"userId\":\"" + alice + "\",\"sessionId\":\"no-such-session\"}",
                        "platform auth {\"userId\":\"nobody\",\"sessionId\":\"s-" + alice + "\"}"));
    }

    @Test
    public void clearAlrenixRemovesEveryAccount() throws Exception {
        start(null);
        enroll(user());
        enroll(user());

        assertEquals(Arrays.asList("<- success \"data cleared\""), run("platform clearAlrenix"));
        assertEquals(Collections.emptyList(), AlrenixSdk.getInstance().getAccounts());
    }

    @Test
    public void launchResendsThePublicKeyWhenFlagged() throws Exception {
        start(null);
        enroll(user());
        enroll(user());
        Context app = RuntimeEnvironment.getApplication();
        SdkStorage.setMustSendPubkey(app, true);
        int before = server().calls.size();

        newProcess();
        start(null);
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (callsFrom(before).size() < 2 && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("200 /usr/v1/publickey", "200 /usr/v1/publickey"), callsFrom(before));
        assertTrue(!SdkStorage.isMustSendPubkey(app) && SdkStorage.isSentCorrectFormatPubkey(app));
    }
}
