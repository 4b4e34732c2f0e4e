/*
 * Connects a Flutter method channel to Android services: onAttachedToEngine stores the application
 * context and registers this object as the channel's handler, and onMethodCall then dispatches
 * each call by its method name. The handlers check or open URLs, return build-time string
 * resources, read a value from another package's content provider, and write a value into the
 * private "com.misavan.shared.data" preferences. SharedDataProvider reads that same preferences
 * file, so values stored through shareData are what it serves. appContext and channel are set only
 * in onAttachedToEngine, so every other method needs that call to have happened first.
 */
package com.misavan.commons;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PlatformPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private Context appContext;
    private final String channelName = "com.misavan.commons/platform";
    private MethodChannel channel;

    /**
     * Looks a string resource up by name in this app's package; getIdentifier returns 0 when no
     * such resource exists, and null is returned then instead of an exception.
     */
    private final String getStringResource(String resourceName) {
        int resId = appContext.getResources().getIdentifier(resourceName, "string", appContext.getPackageName());
        return resId != 0 ? appContext.getString(resId) : null;
    }

    private final void setupChannel(Context context, BinaryMessenger messenger) {
        appContext = context;
        channel = new MethodChannel(messenger, channelName);
        channel.setMethodCallHandler(this);
    }

    // Reads a value from the partner app's shared data provider
    private final void loadSharedData(String dataType, MethodChannel.Result result) {
        // Both handles start as null so the finally block can tell which ones were actually
        // opened.
        Cursor cursor = null;
        ContentProviderClient client = null;
        try {
            String data = "";
            // If partner_app_id is missing, the text "null" is concatenated into the authority; no
            // provider matches it, so client stays null and an empty string is returned.
            Uri providerUri = Uri.parse("content://" + getStringResource("partner_app_id") + ".shared_data_provider");
            client = appContext.getContentResolver().acquireContentProviderClient(providerUri);
            if (client != null) {
                // The data type is passed as the selection; SharedDataProvider uses the selection
                // both as the preferences key and as the name of its only column.
                cursor = client.query(providerUri, null, dataType, null, null);
            }

            // A null or empty cursor leaves data as "", so a missing key and an unreachable
            // provider both succeed with an empty string.
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                cursor.moveToNext();
                data = cursor.getString(cursor.getColumnIndex(dataType));
            }

            result.success(data);
        } catch (Exception e) {
            result.error("loadSharedDataFailed", "Exception encountered while loading shared data", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // ContentProviderClient.close exists only from API 24; older releases need release(),
            // so the branch picks whichever is available.
            if (Build.VERSION.SDK_INT >= 24) {
                if (client != null) {
                    client.close();
                }
            } else if (client != null) {
                client.release();
            }

        }

    }

    private final void shareData(String dataType, String data, MethodChannel.Result result) {
        try {
            // Same file name and mode as SharedDataProvider reads, so values written here are the
            // ones that provider serves.
            SharedPreferences sharedPrefs = appContext.getSharedPreferences("com.misavan.shared.data", Context.MODE_PRIVATE);
            // commit writes synchronously and reports whether the write succeeded, and that
            // boolean goes back to Dart unchanged.
            boolean res = sharedPrefs.edit().putString(dataType, data).commit();
            result.success(res);
        } catch (Exception e) {
            result.error("shareDataFailed", "Exception encountered while sharing data", e);
        }

    }

    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        Context context = flutterPluginBinding.getApplicationContext();
        BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        setupChannel(context, messenger);
    }

    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intent intent;
        Uri uri;
        boolean canResolve;
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "canLaunch":
                    // Only checks whether some activity can handle a VIEW intent for the URI;
                    // nothing is started.
                    uri = Uri.parse(call.arguments.toString());
                    intent = new Intent("android.intent.action.VIEW", uri);
                    canResolve = intent.resolveActivity(appContext.getPackageManager()) != null;
                    result.success(canResolve);
                    return;
                case "loadData":
                    loadSharedData(call.arguments.toString(), result);
                    return;
                case "getEnvironment":
                    // Every value except appId comes from a string resource and is null when that
                    // resource is absent.
                    result.success(MapsKt.mapOf(
                        TuplesKt.to("envName", getStringResource("env_name")),
                        TuplesKt.to("baseUrl", getStringResource("base_url")),
                        TuplesKt.to("apiKey", getStringResource("api_key")),
                        TuplesKt.to("logLevel", getStringResource("log_level")),
                        TuplesKt.to("prodMode", getStringResource("prod_mode")),
                        TuplesKt.to("appId", appContext.getPackageName()),
                        TuplesKt.to("dynamicUrl", getStringResource("dynamic_url")),
                        TuplesKt.to("partnerAppId", getStringResource("partner_app_id")),
                        TuplesKt.to("wiseRedirectUri", getStringResource("wise_redirect_uri")),
                        TuplesKt.to("wiseLoginUrl", getStringResource("wise_login_url"))
                    ));
                    return;
                case "launch":
                    uri = Uri.parse(call.arguments.toString());
                    intent = new Intent("android.intent.action.VIEW", uri);
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Links with the partner app's scheme are opened in the partner app
                    if (Intrinsics.areEqual(uri.getScheme(), getStringResource("partner_app_id"))) {
                        intent.setPackage(getStringResource("partner_app_id"));
                    }

                    appContext.startActivity(intent);
                    result.success(true);
                    return;
                case "shareData":
                    // Both values are read from a map argument and are null when their keys are
                    // absent.
                    String dataType = call.argument("type");
                    String data = call.argument("data");
                    shareData(dataType, data, result);
                    return;
                default:
                    break;
            }
        }

        // Reached both for a null method name and for any name no case matches.
        result.notImplemented();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    static {
        // The instance is created once during class initialization and no reference to it is kept.
        new Companion();
    }

}
