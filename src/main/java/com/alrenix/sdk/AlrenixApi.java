package com.alrenix.sdk;

import com.alrenix.sdk.model.EmptyModel;
import com.alrenix.sdk.model.EnrollmentDetails;
import com.alrenix.sdk.model.EnrollmentResult;
import com.alrenix.sdk.model.ExtraContainer;

import java.util.Map;

import l.d0;

import o.q.r;

/**
 * The Alrenix API.
 *
 * This interface represents the Alrenix API.
 * It is implemented using retrofit.
 */
interface AlrenixApi {

    /*
     * Activation with activation code
     */
    @o.q.m_2("/usr/v1/multi_enroll")
    o.b_2<EnrollmentResult> enroll(@o.q.i_2 Map<String, String> auth, @o.q.a_2 Map<String, Object> data );

    /*
     * Send Approve auth reply to server
     */
    @o.q.m_2("/usr/v1/approve_reply")
    o.b_2<d0> approveReply(@o.q.i_2 Map<String, String> auth,
                                    @o.q.a_2 Map<String, Object> data,
                                    @r( "session_id" ) String sessionId);

    /*
     * Update push notification token to server
     */
    @o.q.j_2("FTR-DEVICE-SIGNING: true")
    @o.q.m_2("/usr/v1/pushtokens")
    o.b_2<d0> pushToken(@o.q.a_2 Map<String, Object> data );

    /**
     * Account status request. Like pushToken, it carries the FTR-DEVICE-SIGNING header instead of
     * the user and base-URL headers, so it always goes to baseUrl.
     */
    @o.q.j_2("FTR-DEVICE-SIGNING: true")
    @o.q.m_2("/usr/v1/accounts_status")
    o.b_2<EmptyModel> accountsStatus(@o.q.a_2 Map<String, Object> data);

    /*
     * Send public key to server
     */
    @o.q.m_2("/usr/v1/publickey")
    o.b_2<d0> publicKey(@o.q.i_2 Map<String, String> auth, @o.q.a_2 Map<String, String> data);

    /*
     * Verify TOTP
     */
    @o.q.m_2("/usr/v1/mobile/totp")
    o.b_2<EnrollmentDetails> totp(@o.q.i_2 Map<String, String> auth,
                                                   @o.q.a_2 Map<String, Object> data);

    /*
     * Request session info
     */
    @o.q.m_2("/usr/v1/session_info")
    o.b_2<ExtraContainer> sessionInfo(@o.q.i_2 Map<String, String> auth, @o.q.a_2 Map<String, Object> data );
}
