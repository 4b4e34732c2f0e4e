package com.alrenix.sdk;

import com.alrenix.sdk.model.EmptyModel;
import com.alrenix.sdk.model.EnrollmentDetails;
import com.alrenix.sdk.model.EnrollmentResult;
import com.alrenix.sdk.model.ExtraContainer;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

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
    @POST("/usr/v1/multi_enroll")
    Call<EnrollmentResult> enroll(@HeaderMap Map<String, String> auth, @Body Map<String, Object> data );

    /*
     * Send Approve auth reply to server
     */
    @POST("/usr/v1/approve_reply")
    Call<ResponseBody> approveReply(@HeaderMap Map<String, String> auth,
                                    @Body Map<String, Object> data,
                                    @Query( "session_id" ) String sessionId);

    /*
     * Update push notification token to server
     */
    @Headers("FTR-DEVICE-SIGNING: true")
    @POST("/usr/v1/pushtokens")
    Call<ResponseBody> pushToken(@Body Map<String, Object> data );

    /**
     * Account status request. Like pushToken, it carries the FTR-DEVICE-SIGNING header instead of
     * the user and base-URL headers, so it always goes to baseUrl.
     */
    @Headers("FTR-DEVICE-SIGNING: true")
    @POST("/usr/v1/accounts_status")
    Call<EmptyModel> accountsStatus(@Body Map<String, Object> data);

    /*
     * Send public key to server
     */
    @POST("/usr/v1/publickey")
    Call<ResponseBody> publicKey(@HeaderMap Map<String, String> auth, @Body Map<String, String> data);

    /*
     * Verify TOTP
     */
    @POST("/usr/v1/mobile/totp")
    Call<EnrollmentDetails> totp(@HeaderMap Map<String, String> auth,
                                                   @Body Map<String, Object> data);

    /*
     * Request session info
     */
    @POST("/usr/v1/session_info")
    Call<ExtraContainer> sessionInfo(@HeaderMap Map<String, String> auth, @Body Map<String, Object> data );
}
