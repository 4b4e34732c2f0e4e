package com.alrenix.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.alrenix.sdk.crypto.CryptoUtils;
import com.alrenix.sdk.storage.AccountDatabase;
import com.alrenix.sdk.model.Account;
import com.alrenix.sdk.model.DeviceCredentials;
import com.alrenix.sdk.model.DeviceInfoCollector;
import com.alrenix.sdk.model.EmptyModel;
import com.alrenix.sdk.model.EnrollmentDetails;
import com.alrenix.sdk.model.EnrollmentResult;
import com.alrenix.sdk.model.ExtraContainer;
import com.alrenix.sdk.model.KeyValue;
import com.alrenix.sdk.payload.PayloadCredentials;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.Rfc3339DateJsonAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * High level interface to Alrenix SDK.
 */
public class AlrenixSdk {

    private static final String tag                          = "AlrenixClient";

    // API server URL
    private static String       baseUrl;
    // The single AlrenixSdk instance
    private static AlrenixSdk   instance;

    // The Alrenix API
    private static AlrenixApi api;
    // A list of hosts that pinning applies to
    private static final List<String> trustedHosts;
    static {
        // Each pin in certificatePins is applied to every one of these host patterns in
        // applyCertificatePins.
        trustedHosts                    = Collections.unmodifiableList(Arrays.asList( "*.alrenix.com", "*.alrenix.ch" ));
    }

    // The SPKI hashes that are allowed for pinning
    public static final List<String> certificatePins;
    static {
        // Applied to every host in trustedHosts; empty entries are skipped.
        certificatePins                 = Collections.unmodifiableList(Arrays.asList(
                "sha256/6w6wE1+9xfpEErSOWjLCa3BTQkIfxZ/zuUFkzTghSTQ=",
                "sha256/7GSd6ZT+E9z1GWfcdF8o5FH7zVXCosyR80VrwkBDVOI=",
                "sha256/odn+JFtVuu+8OUJA6FQ7Ffrb0cJBUyv/eCJcv2xM9iw=",
                "sha256/jT2WhrTA4QvRUb7sUp3Z3OVkxJCs5VyXT97vje/K+Jo="
        ));
    }


    // For parsing JSON
    private Moshi moshi;

    // Application context
    private Context context;

    // SDK id and key
    private volatile String sdkId;
    private volatile String sdkKey;

    // The basic auth header
    private volatile String authHeader;

    // Locale to format dates
    private volatile String locale;

    /**
     * The host application's version name; isConfigValid rejects a configuration where it is null
     * or empty.
     */
    private volatile String appVersion;

    /** Stores the list of service handlers */
    private final List<ServiceHandler> handlers;
    /** Is set to true when an enrollment is currently ongoing */ 
    private volatile boolean           enrolling;
    
    /**
     * Reads configuration from the app's string resources.
     */
    private AlrenixSdk(Context context, List<ServiceHandler> handlers) {
        this(context, handlers, new ResourceConfigReader(context));
    }

    /**
     * Configuration is loaded here, before launch checks it with isConfigValid.
     */
    private AlrenixSdk(Context context, List<ServiceHandler> handlers, ConfigReader configReader) {
        this.handlers = handlers;
        initialize(context, configReader);
        this.enrolling = false;
    }

    /**
     * Adds one entry per host and pin pair: with 2 hosts and 4 pins that is 8 calls. Empty pins
     * are skipped. The same builder is changed and returned.
     */
    private OkHttpClient.Builder applyCertificatePins(OkHttpClient.Builder b) {
        CertificatePinner.Builder certBuilder    = new CertificatePinner.Builder();
        for ( String host : trustedHosts ) {
            for ( String pin : certificatePins ) {
                if ( !TextUtils.isEmpty(pin) ) {
                    certBuilder.add( host, pin );
                }
            }
        }
        b.certificatePinner(certBuilder.build());
        return b;
    }

    /*
     * Sends a TOTP code for the given activation code
     */
    private Call<EnrollmentDetails> requestTotp(String apiBaseUrl, String totpSeed, String activationcode, String deviceId) {
        // The TOTP is generated from the seed returned by enroll. FTR-BASE-URL sends the call to
        // the enrollment server rather than the default base URL.
        HashMap<String, Object> data = new HashMap<>();
        data.put( "activation_code", activationcode );
        data.put( "device_id", deviceId );
        data.put( "totp", com.alrenix.sdk.totp.TotpCode.generate( totpSeed ) );
        Map<String, String> auth = AlrenixSdk.baseUrlHeaders(apiBaseUrl);
        return api.totp( auth, data );
    }

    /**
     * Uploads the current public key once per stored account. If PEM encoding fails, nothing is
     * sent and the stored flags stay as they were.
     */
    private static void sendPublicKey( final Context context ) {
        Map<String, String> data         = new HashMap<>();
        try {
            data.put( "publickey", CryptoUtils.toPem(SdkState.keyPair.getPublic()) );
        } catch (Exception e) {
            return;
        }

        // get public key updated on server
        AccountDatabase db              = AccountDatabase.getInstance( context );
        List<Account> accounts          = db.listAccounts();
        // The flags are set before any request completes. Any one failing or refused call sets
        // must-send again, so the next launch retries every account.
        SdkStorage.clearMustSendPubkey( context );
        SdkStorage.setSentCorrectFormatPubkey( context, true );
        for ( Account a : accounts ) {
            Map<String, String> auth     = AlrenixSdk.userIdHeaders( a.getUserId() );
            auth.putAll( AlrenixSdk.baseUrlHeaders(a.getApiServerBaseUrl()) );
            // The calls are asynchronous; a failure or an HTTP error status changes the flags.
            api.publicKey( auth, data ).enqueue( new Callback<ResponseBody>() {
                @Override public void onFailure( Call<ResponseBody> call, Throwable throwable ) {
                    SdkStorage.setMustSendPubkey( context, true );
                    SdkStorage.setSentCorrectFormatPubkey( context, false );
                }


                @Override public void onResponse( Call<ResponseBody> call, Response<ResponseBody> response ) {
                    if ( !response.isSuccessful() ) {
                        onFailure( call, new Throwable( response.message() ) );
                    }
                }
            });
        }
    }

    /*
     * Initialize the SDK
     */
    private void initialize(Context context, ConfigReader configReader) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        loadConfig(configReader);
    }

    /**
     * Initializes the Alrenix SDK within an application
     *
     * This method loads the application configuration
     * from strings resources.
     *
     * It is meant to be called within an application.
     *
     * @param application  the Android Application this SDK instance lives in.
     * @param handlerArr   an array of Service handlers.
     */
    public static synchronized void launch(Context application, ServiceHandler... handlerArr) {
        if (application == null) {
            throw new IllegalArgumentException("Application argument must not be null");
        }

        // Is this the first call to this method ?
        if (AlrenixSdk.instance != null) {
            return;
        }

        List<ServiceHandler> handlers;
        if (handlerArr == null) {
            handlers = new ArrayList<>();
        } else {
            // Arrays.asList gives a fixed-size list backed by the array, and getHandlers returns
            // that same list.
            handlers = Arrays.asList(handlerArr);
        }

        // Only the first valid call has effect; later calls return early and keep the
        // configuration and handlers from this call, even if they pass different ones.
        AlrenixSdk.instance = new AlrenixSdk(application, handlers);

        // Check configuration is valid
        if (!AlrenixSdk.instance.isConfigValid()) {
            // Dropped again, so that getInstance keeps refusing and a later launch tries anew.
            AlrenixSdk.instance = null;
            throw new IllegalArgumentException("Application configuration is invalid.");
        }

        // Load keys for the first time
        SdkState.initialize(application);
        // api is static and is assigned only here; every request method depends on it.
        AlrenixSdk.instance.createApi();
        if (SdkStorage.isMustSendPubkey(application)) {
            AlrenixSdk.sendPublicKey(application);
        }
    }

    /*
     * Load configuration from string resources or overrides
     */
    private void loadConfig(ConfigReader configReader) {

        String sdkId;
        String sdkKey;

        // A missing id or key makes getString return null and trim throw, which clears all three
        // fields so that isConfigValid fails.
        try {
            sdkId         = configReader.getString( "ftr_sdk_id" ).trim();
            sdkKey        = configReader.getString( "ftr_sdk_key" ).trim();

            this.sdkId    = sdkId;
            this.sdkKey   = sdkKey;
            // For id "abc" and key "xyz" this gives "Basic YWJjOnh5eg==". NO_WRAP keeps the value
            // on one line with no trailing newline.
            this.authHeader = "Basic " + Base64.encodeToString((sdkId + ":" + sdkKey).getBytes(), Base64.NO_WRAP);
        } catch ( Exception e ) {
            this.sdkId    = null;
            this.sdkKey   = null;
            this.authHeader = null;
        }

        try {
            // Falls back to "en" when the resource is missing; this locale is used when parsing
            // enrollment dates.
            locale     = configReader.getString("ftr_locale").trim();
        } catch ( Exception e ) {
            locale     = "en";
        }

        try {
            AlrenixSdk.baseUrl    = configReader.getString("ftr_base_url").trim();
        } catch ( Exception e ) {
            // Used when ftr_base_url is absent. A per-request FTR-BASE-URL header or an account's
            // stored URL overrides it in BaseUrlInterceptor.
            AlrenixSdk.baseUrl    = "https://api.alrenix.com:443";
        }


        // If the package cannot be found, appVersion stays null and isConfigValid fails.
        String versionName = null;
        PackageManager pm       = getPackageManager();
        try {
            PackageInfo info    = pm.getPackageInfo(getPackageName(), 0);
            if (info != null) {
                versionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.appVersion        = versionName;
    }

    /**
     * Refused while an enrollment is in progress. The Signature header covers the user, session,
     * extra and reply; approve passes null for extra.
     */
    private void sendApproveReply(final String userId, String sessionId, String reply, KeyValue[] extra, final ApproveCallback cb ) {
        if (enrolling) {
            if ( cb != null ) {
                cb.onError( new IllegalStateException( "An enrollment is currently ongoing" ) );
            }
            return;
        }

        AccountDatabase db = AccountDatabase.getInstance(context);
        Account account          = db.findAccountByUser(userId);
        if ( account == null ) {
            if ( cb != null ) {
                cb.onError( new Throwable( "User ID not found" ) );
            }
            return;
        }

        // compose authentication body and headers
        Map<String, Object> data = new HashMap<>();
        data.put("reply", reply);
        data.put("device_status", new DeviceInfoCollector(context));
        // SP-USER-ID identifies the account, and FTR-BASE-URL routes the call to that account's
        // server. BaseUrlInterceptor checks FTR-BASE-URL first.
        Map<String, String> auth = AlrenixSdk.userIdHeaders(account.getUserId());
        auth.putAll(AlrenixSdk.baseUrlHeaders(account.getApiServerBaseUrl()));
        String header = CryptoUtils.buildSigningPayload(userId, sessionId, extra, reply);
        auth.put("Signature", header);

        api.approveReply(auth, data, sessionId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if ( cb != null ) {
                    cb.onError( throwable );
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if( !response.isSuccessful() ) {
                    if ( cb != null ) {
                        cb.onError( new Throwable( response.message() ) );
                    }
                    return;
                }

                if ( cb != null ) {
                    cb.success();
                }
            }
        });
    }

    private boolean hasAccount(String userId) {
        return AccountDatabase.getInstance(this.context).findAccountByUser(userId) != null;
    }

    /**
     * BaseUrlInterceptor uses this header to look up the account's server when no FTR-BASE-URL is
     * set.
     */
    private static Map<String, String> userIdHeaders(String userId) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("SP-USER-ID", userId);

        return headers;
    }

    static String getTag() {
        return tag;
    }

    /**
     * BaseUrlInterceptor reads this header and sends the request to this URL instead of baseUrl.
     */
    public static Map<String, String> baseUrlHeaders(String baseUrl) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("FTR-BASE-URL", baseUrl);

        return headers;
    }

    private PackageManager getPackageManager() {
        return this.context.getPackageManager();
    }

    private String getPackageName() {
        return this.context.getPackageName();
    }

    /*
     * Instantiate the retrofit API
     */

    private void createApi() {
        // 1024 * 1024 = 1,048,576 bytes of response cache under the app cache directory.
        int cacheSize = 1024 * 1024; // 1 MiB
        Cache cache    = new Cache(context.getCacheDir(), cacheSize);

        OkHttpClient.Builder client    = new OkHttpClient.Builder();
        client.connectTimeout(15, TimeUnit.SECONDS);
        client.readTimeout(15, TimeUnit.SECONDS);
        client.writeTimeout(60, TimeUnit.SECONDS);
        client.cache(cache);
        client.addInterceptor(new BaseUrlInterceptor( context ));
        client.addInterceptor(new VersionHeaderInterceptor());
        client.addInterceptor( new SigningInterceptor() );
        applyCertificatePins(client);

        Moshi.Builder builder     = new Moshi.Builder();
        builder.add(Date.class, new Rfc3339DateJsonAdapter());
        this.moshi        = builder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // baseUrl has already been set by loadConfig, because launch constructs the instance
        // before calling createApi.
        retrofitBuilder.baseUrl( baseUrl );
        retrofitBuilder.addConverterFactory( MoshiConverterFactory.create( moshi ) );
        retrofitBuilder.client( client.build() );
        api = retrofitBuilder.build().create( AlrenixApi.class );

        retrofitBuilder.callbackExecutor( Executors.newSingleThreadExecutor() );
        AlrenixApi executorApi = retrofitBuilder.build().create( AlrenixApi.class );
    }


    /**
     * Requires a UUID-shaped id (8-4-4-4-12 hex digits in either case, matched against the whole
     * trimmed string), a non-empty key and auth header, and a known app version.
     */
    private boolean isConfigValid() {
        if (TextUtils.isEmpty(this.sdkId)) {
            return false;
        } else {
            // check UUID format
            String uuidpattern = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
            if (!Pattern.matches( uuidpattern, this.sdkId )) {
                return false;
            }
        }

        if (TextUtils.isEmpty(this.sdkKey)) {
            return false;
        }

        if (TextUtils.isEmpty(this.getAuthHeader())) {
            return false;
        }

        return !TextUtils.isEmpty(this.getAppVersion());
    }


    /**
     * Get the single SDK instance
     *
     * @return the SDK instance
     * @throws IllegalArgumentException if the SDK has not been launched yet.
     */
    public static AlrenixSdk getInstance() {
        if (AlrenixSdk.instance == null) {
            throw new IllegalArgumentException("Attempted to access instance before initialization. Please call [launch] first.");
        }

        return AlrenixSdk.instance;
    }

    /**
     * Get the account for the given user and device
     *
     * @param userId   The ID of the user.
     * @param deviceId The device ID.
     * @return the account information belong to userId and deviceId.
     */
    public Account getAccount(String userId, String deviceId) {
        AccountDatabase db     = AccountDatabase.getInstance(this.context);
        return db.findAccountByUserAndDevice(userId, deviceId);
    }

    /**
     * Get a list of all Accounts
     *
     * @return a list of all Accounts
     */
    public List<Account> getAccounts() {
        AccountDatabase db     = AccountDatabase.getInstance(this.context);
        return db.listAccounts();
    }


    /**
     * Removes the Account identified by the userId
     * argument from the SDK.
     *
     * @param userId   ID of the user identifying the account to be removed.
     */
    public void removeAccount(String userId) {
        AccountDatabase db     = AccountDatabase.getInstance(this.context);
        db.deleteAccount(userId);
    }


    /**
     * Sends an enrollment request to the  server using the activation code
     *
     * @param activationCode    the activation code.
     * @param callback optional callback: the callback function to be called upon enrollment completion. Can be {@code null}
     */
    public void enroll(final String activationCode, final ApproveCallback callback) {
        // Every exit path below, including each network callback, must reset enrolling before it
        // calls the callback (which may retry at once); otherwise enroll, approve, getSessionInfo
        // and getAccountsStatus keep refusing while no enrollment is ongoing.
        if (this.enrolling) {
            if ( callback != null ) {
                callback.onError(new IllegalStateException("Multiple simultaneous calls to enroll are not allowed."));
            }
            return;
        }
        this.enrolling   = true;

        // A parse failure or an already-enrolled user ends the call before any request is made.
        final PayloadCredentials payload = PayloadCredentials.parse(activationCode);
        if (payload == null) {
            this.enrolling = false;
            String err = "Error while parsing activation code from input: " + activationCode;
            if ( callback != null ) {
                callback.onError( new Throwable(err));
            }
            return;
        }
        if (hasAccount(payload.getUserId())) {
            this.enrolling = false;
            if ( callback != null ) {
                callback.onError( new Throwable("The corresponding userId is already activated on this device."));
            }
            return;
        }

        // build the enrollment JSON request
        HashMap<String, Object> data     = new HashMap<>();
        final DeviceInfo dic             = new DeviceInfo(context);

        data.put("activation_code", activationCode);
        data.put("device_info", dic);
        data.put("pns_token", SdkStorage.getFcmToken(this.context));

        try {
            // keyPair is set by SdkState.initialize during launch.
            data.put("public_key", CryptoUtils.toPem(SdkState.keyPair.getPublic()));
        } catch (Exception e) {
            this.enrolling = false;
            if ( callback != null ) {
                callback.onError( e );
            }
            return;
        }
        // finished building enrollment request

        String the_url = "https://" + payload.getApiServer();
        if ( !Patterns.WEB_URL.matcher(the_url).matches() ) {
            this.enrolling = false;
            String err = "Error while parsing activation code from input: " + activationCode;
            if ( callback != null ) {
                callback.onError( new Throwable( err ) );
            }

            return;
        }

        Map<String, String> auth = AlrenixSdk.baseUrlHeaders(the_url);

        // Enrollment takes two requests: enroll returns the account, TOTP seed and device
        // credentials, then requestTotp confirms with a code from that seed. The account is
        // inserted only after both succeed.
        api.enroll( auth, data ).enqueue(new Callback<EnrollmentResult>() {
            @Override
            public void onFailure(Call<EnrollmentResult> call, Throwable throwable) {
                AlrenixSdk.this.enrolling = false;
                if ( callback != null ) {
                    callback.onError( throwable );
                }
            }

            @Override
            public void onResponse(Call<EnrollmentResult> call, Response<EnrollmentResult> response) {
                if( !response.isSuccessful() ) {
                    AlrenixSdk.this.enrolling = false;
                    if ( callback != null ) {
                        callback.onError(new Throwable(response.message()));
                    }
                    return;
                }

                EnrollmentResult enrdata       = response.body();

                // enrollment result from the server
                final Account account          = enrdata.account;
                DeviceCredentials devdata      = enrdata.device;

                // Device credentials are written to SdkState and storage before the TOTP step, so
                // a failure in that step leaves them stored while no account is saved.
                SdkState.deviceUdid = devdata.udid;
                SdkState.deviceToken = devdata.token;
                SdkState.osVersion = dic.osversion;
                SdkStorage.setDeviceUdid( context, SdkState.deviceUdid );
                try {
                    SdkStorage.encryptAndStoreDeviceToken( context, SdkState.deviceToken );
                } catch (Exception e) {
                    AlrenixSdk.this.enrolling = false;
                    if ( callback != null ) {
                        callback.onError( e );
                    }
                    return;
                }

                SdkStorage.setLastReportedOsVersion( AlrenixSdk.this.context, SdkState.osVersion );
                // Stored with the account so that later requests carrying only SP-USER-ID are
                // routed to this server by BaseUrlInterceptor.
                account.setApiServerBaseUrl( the_url );
                // send TOTP for second factor
                requestTotp(the_url, enrdata.account.getTotpSeed(), activationCode, enrdata.account.getDeviceId()).enqueue(new Callback<EnrollmentDetails>() {
                    @Override
                    public void onFailure(Call<EnrollmentDetails> call, Throwable throwable) {
                        AlrenixSdk.this.enrolling = false;
                        if ( callback != null ) {
                            callback.onError( throwable );
                        }
                    }

                    @Override
                    public void onResponse(Call<EnrollmentDetails> call, Response<EnrollmentDetails> response) {
                        if( !response.isSuccessful() ) {
                            AlrenixSdk.this.enrolling = false;
                            if ( callback != null ) {
                                callback.onError(new Throwable(response.message()));
                            }
                        } else {
                            EnrollmentDetails details = response.body();
                            account.setAllowedFactors( details.allowedFactors );

                            // Set the date formats: UTC, with the fraction cut to milliseconds
                            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Locale(AlrenixSdk.this.locale));
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            final String enrolledAt = details.enrolledAt.replaceFirst("(\\.\\d{3})\\d+", "$1");

                            try {
                                account.setEnrolledAt(dateFormat.parse(enrolledAt));
                                // updatedAt starts out equal to enrolledAt.
                                account.setUpdatedAt(dateFormat.parse(enrolledAt));
                            } catch (ParseException e) {
                                AlrenixSdk.this.enrolling = false;
                                if ( callback != null ) {
                                    callback.onError( e );
                                }
                                return;
                            }
                            try {
                                AccountDatabase db = AccountDatabase.getInstance(AlrenixSdk.this.context);
                                db.insertAccount(account);
                            } catch (Exception e) {
                                AlrenixSdk.this.enrolling = false;
                                if ( callback != null ) {
                                    callback.onError( e );
                                }
                                return;
                            }
                            AlrenixSdk.this.enrolling = false;
                            if ( callback != null ) {
                                callback.success();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Approve authentication request
     *
     */
    public void approve(String userId, String sessionId, ApproveCallback cb) {
        this.sendApproveReply( userId, sessionId, "approve", null, cb );
    }

    /**
     * Get session information for current session.
     *
     * @param userId  The ID of the user.
     * @param sessionId the session ID to get information for
     * @param callback the callback to be called upon completion
     */
    public void getSessionInfo(String userId, String sessionId, final ResultCallback<ExtraContainer> callback) {
        // Only SP-USER-ID is sent, so routing depends on the stored account's URL; an unknown user
        // makes BaseUrlInterceptor throw an IOException.
        if (enrolling) {
            if (callback != null) {
                callback.onError(new IllegalStateException("An enrollment is currently ongoing"));
            }
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put( "device_status", new DeviceInfoCollector( this.context ) );
        data.put( "session_id", sessionId );

        Map<String, String> auth = AlrenixSdk.userIdHeaders(userId);

        api.sessionInfo( auth, data ).enqueue(new Callback<ExtraContainer>() {

            @Override
            public void onFailure(Call<ExtraContainer> call, Throwable throwable) {
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            @Override
            public void onResponse(Call<ExtraContainer> call, Response<ExtraContainer> response) {
                if (!response.isSuccessful()) {
                    if (callback != null) {
                        callback.onError(new Throwable(response.message()));
                    }
                    return;
                }
                ExtraContainer result = response.body();

                if (callback != null) {
                    callback.success(result);
                }
            }
        });
    }

    /**
     * Request the status of the given user accounts.
     *
     * @param accounts  A list of user identifiers
     * @param callback  The callback to be called upon completion
     */
    public void getAccountsStatus(List<String> accounts, final ResultCallback<EmptyModel> callback) {
        if (enrolling) {
            if (callback != null) {
                callback.onError(new IllegalStateException("An enrollment is currently ongoing"));
            }
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("user_ids", accounts);

        // No user or base-URL header is sent, so the request goes to baseUrl unchanged; AlrenixApi
        // adds FTR-DEVICE-SIGNING to it.
        api.accountsStatus( data ).enqueue(new Callback<EmptyModel>() {
            @Override
            public void onFailure(Call<EmptyModel> call, Throwable throwable) {
                if (callback != null) {
                    callback.onError(throwable);
                }
            }

            @Override
            public void onResponse(Call<EmptyModel> call, Response<EmptyModel> response) {
                if( !response.isSuccessful() ) {
                    if (callback != null) {
                        callback.onError(new Throwable(response.message()));
                    }
                    return;
                }
                EmptyModel result = response.body();

                if (callback != null) {
                    callback.success(result);
                }
            }
        });
    }

    /**
     * Fetch an Account object for a given ID
     *
     * @param userId User identifier
     * @return An Account object, or <b>null</b> if one was not found.
     */
    public Account findAccount(String userId) {
        AccountDatabase db = AccountDatabase.getInstance(this.context);
        return db.findAccountByUser(userId);
    }

    /*
     * Get the version name of the host application.
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * This method does not check enrolling. A failure or an HTTP error status reaches onError.
     */
    public void registerToken(String token, final ApproveCallback callback) {
        Map<String, Object> data = new HashMap<>();
        data.put( "token", token );
        data.put( "apple", false );

        api.pushToken( data ).enqueue(new Callback<ResponseBody>() {
             @Override
             public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                 if ( callback != null ) {
                     callback.onError( throwable );
                 }
             }

             @Override
             public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                 if ( !response.isSuccessful() ) {
                     onFailure( call, new Throwable( response.message() ) );
                     return;
                 }
                 if ( callback != null ) {
                     callback.success();
                 }
             }
         });
    }

    /**
     * Obtain the authentication header token.
     *
     * @return the authentication header.
     */
    public String getAuthHeader() {
        return this.authHeader;
    }

    /**
     * Returns the list passed to launch, which is fixed-size when it was built from an array.
     */
    public List<ServiceHandler> getHandlers() {
        return this.handlers;
    }
}
