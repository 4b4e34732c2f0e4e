/*
 * Tests of the Alrenix SDK, driven through the console's "platform" commands. Each test checks the
 * printed reply, the server's log of "status path" calls, and the accounts and flags that were
 * stored. callsFrom slices that log from an index taken before the step, so only the step's own
 * requests are compared. relaunchUntil restarts the app as a new process to exercise work done at
 * launch.
 */
package com.alrenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.alrenix.sdk.model.Account;
import com.alrenix.sdk.storage.AccountDatabase;
import com.misavan.host.ConsoleTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

public class AlrenixChannelTest extends ConsoleTest {

    /**
     * The slice is taken again on every call, so a polling loop sees requests logged after the
     * index was taken.
     */
    private List<String> callsFrom(int index) {
        List<String> calls = server().calls;
        return calls.subList(index, calls.size());
    }

    /** Starts the app anew, as Android does in a new process, and waits up to 5 s for the condition. */
    private void relaunchUntil(BooleanSupplier done) throws Exception {
        // Clearing the singletons before starting a new console makes launch-time work, such as
        // resending the public key, run again.
        newProcess();
        start(null);
        // 5_000_000_000 ns is 5 s. The loop returns without failing on timeout, so the assertions
        // that follow report what actually happened.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    public void enrollStoresTheAccountWithItsSecretsEncrypted() throws Exception {
        start(null);
        String alice = user();
        long before = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));  // the phone's zone is not UTC
        // The zone is restored in finally so a failing assertion cannot leave GMT+05:00 in place
        // for later tests.
        try {
            assertEquals(Arrays.asList("<- success \"enrolled\""), enroll(alice));
        } finally {
            TimeZone.setDefault(zone);
        }

        Account account = AlrenixSdk.getInstance().findAccount(alice);
        assertEquals(64, account.getDeviceToken().length());
        assertEquals(40, account.getTotpSeed().length());
        assertEquals("https://127.0.0.1:8443", account.getApiServerBaseUrl());
        assertEquals(SdkState.deviceToken, SdkStorage.decryptDeviceToken(RuntimeEnvironment.getApplication(), SdkState.deviceUdid));
        // Each storing takes a fresh IV, so the same secrets never give the same column twice.
        assertNotEquals(account.toContentValues().get("encrypted_dt_totp"), account.toContentValues().get("encrypted_dt_totp"));
        // The server's UTC time with nine fractional digits is stored as that instant.
        try (Cursor row = AccountDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT enrolled_at FROM accounts WHERE user_id = ?", new String[]{alice})) {
            // enrolled_at is compared in epoch milliseconds against the time before enrolment and
            // now; a time read in the phone's zone would be shifted 5 hours and fall outside this
            // window.
            row.moveToFirst();
            assertTrue(row.getLong(0) >= before && row.getLong(0) <= System.currentTimeMillis());
        }
    }

    @Test
    public void aSecondUserIsEnrolledAfterTheAccountsStatus() throws Exception {
        start(null);
        String alice = user();
        String bob = user();
        enroll(alice);
        String code = code(bob);
        // Calls logged before this index belong to the first enrolment and are excluded below.
        int before = server().calls.size();

        assertEquals(Arrays.asList("<- success \"enrolled\""), run("platform enroll \"" + code + "\""));
        // With one account already stored, enrolment first checks the accounts' status, then
        // enrols, then fetches the TOTP data.
        assertEquals(Arrays.asList("200 /usr/v1/accounts_status", "200 /usr/v1/multi_enroll", "200 /usr/v1/mobile/totp"),
                callsFrom(before));
        assertEquals(2, AlrenixSdk.getInstance().getAccounts().size());
    }

    @Test
    public void badCodesFailAfterOneRetry() throws Exception {
        start(null);
        assertEquals(Arrays.asList("<- error ALRENIX_UNAVAILABLE Error while parsing activation code from input: not-a-code!"),
                run("platform enroll \"not-a-code!\""));

        // A well-formed activation code that names a user the server does not know, so the request
        // reaches the server and gets 404.
        String unknown = java.util.Base64.getUrlEncoder().encodeToString("r:nobody:127.0.0.1:8443".getBytes());
        int before = server().calls.size();
        assertEquals(Arrays.asList("<- error ALRENIX_UNAVAILABLE Not Found"), run("platform enroll \"" + unknown + "\""));
        // Two identical 404s: the first attempt and exactly one retry.
        assertEquals(Arrays.asList("404 /usr/v1/multi_enroll", "404 /usr/v1/multi_enroll"), callsFrom(before));
    }

    @Test
    public void aFailedAccountsStatusRemovesTheAccountsBeforeEnrolling() throws Exception {
        start(null);
        String alice = user();
        String bob = user();
        enroll(alice);
        // After the server forgets alice, the status check made during bob's enrolment fails, and
        // alice's local account must be gone afterwards.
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
        // Opens a server-side session for alice with one extra key/value pair.
        run("session " + alice + " s-" + alice + " [{\"key\":\"ip\",\"value\":\"10.1.2.3\"}]");

        assertEquals(Arrays.asList("<- success \"authenticated\""),
                run("platform auth {\"userId\":\"" + alice + "\",\"sessionId\":\"s-" + alice + "\"}"));
        assertEquals("approve", server().replyOf("s-" + alice));
        // An unknown session and an unknown user both fail with the same generic error.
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
        // The flag is set before relaunching, so the launch must resend the key; with two accounts
        // stored, two requests are expected.
        SdkStorage.setMustSendPubkey(app, true);
        int before = server().calls.size();

        relaunchUntil(() -> callsFrom(before).size() >= 2);
        assertEquals(Arrays.asList("200 /usr/v1/publickey", "200 /usr/v1/publickey"), callsFrom(before));
        // A successful resend clears the must-send flag and marks the key as sent in the correct
        // format.
        assertTrue(!SdkStorage.isMustSendPubkey(app) && SdkStorage.isSentCorrectFormatPubkey(app));
    }

    @Test
    public void aRefusedPublicKeyIsFlaggedToBeSentAgain() throws Exception {
        start(null);
        String alice = user();
        enroll(alice);
        // The server no longer knows this account, so it answers 403 to the public key.
        server().forget(alice);
        Context app = RuntimeEnvironment.getApplication();
        SdkStorage.setMustSendPubkey(app, true);
        int before = server().calls.size();

        // Waits for the sent-correct-format flag to drop, which marks the refused send as handled.
        relaunchUntil(() -> !SdkStorage.isSentCorrectFormatPubkey(app));
        assertEquals(Arrays.asList("403 /usr/v1/publickey"), callsFrom(before));
        assertTrue(SdkStorage.isMustSendPubkey(app) && !SdkStorage.isSentCorrectFormatPubkey(app));
    }
}
