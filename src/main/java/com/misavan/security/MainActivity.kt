/*
 * Bridges a Flutter UI to native services through two method channels owned by one activity. The
 * platform channel hands Dart a deep-link URI captured from VIEW intents, runs device enrollment
 * and approval through the SDK singleton, clears its stored accounts, saves user JSON to private
 * preferences and opens this app's settings page. The second channel forwards calls to an IDme
 * instance, and because the activity is also its callback, IDme events travel back to Dart over
 * that same channel. configureFlutterEngine must run before either channel is used, since both are
 * lateinit and assigned only there.
 */
package com.misavan.security

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alrenix.sdk.AlrenixSdk
import com.alrenix.sdk.model.Account
import com.ralsaria.idme.IDme
import com.ralsaria.idme.IDmeCallback
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity(), IDmeCallback {

    private lateinit var channel: MethodChannel
    private lateinit var idmeChannel: MethodChannel

    /**
     * Holds the latest VIEW intent URI until Dart reads it once through getSharedUri; each later
     * VIEW intent overwrites it, even if unread.
     */
    private var sharedUri: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The SDK is launched before any handler is registered because every platform action below
        // goes through AlrenixSdk.getInstance().
        AlrenixSdk.launch(this)

        // Reading the launching intent here makes a cold-start deep link available to the first
        // getSharedUri call.
        captureIntentUri(intent)

        // Set up channel for platform calls from the app.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
                "com.misavan.security/platform")

        channel.setMethodCallHandler { call, result ->
            when(call.method) {
                "getSharedUri" -> {
                    result.success(sharedUri)
                    // clear uri data so that it is no longer processed
                    sharedUri = null
                }
                "enroll" -> checkAccountsAndEnroll(call.arguments as String, result)
                "auth" -> {
                    // The safe cast means a non-map argument does not throw; approve then receives
                    // null for both userId and sessionId.
                    val args = call.arguments as? Map<*, *>
                    authenticate(args?.get("userId") as String?, args?.get("sessionId") as String?, result)
                }
                "clearAlrenix" -> {
                    removeAccounts()
                    result.success("data cleared")
                }
                "shareUser" -> saveUser(call.arguments as String, result)
                "openSettings" -> {
                    val settingsIntent = Intent(
                            ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                    )
                    startActivity(settingsIntent)
                    // Success is reported as soon as the settings screen is requested, independent
                    // of anything the user does there.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // Set up channel for calling IDme services
        val dme = IDme.sharedInstance(this, this)
        idmeChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.misavan.security/idme")
        idmeChannel.setMethodCallHandler(IdmeCallHandler(dme))
    }

    private fun captureIntentUri(intent: Intent) {
        // Intents with any other action leave sharedUri untouched, so a pending unread URI
        // survives them.
        if(ACTION_VIEW == intent.action) {
            val uri = intent.data
            sharedUri = uri?.toString()
        }
    }

    private fun checkAccountsAndEnroll(enrollCode: String, result: MethodChannel.Result) {
        val alrenix = AlrenixSdk.getInstance()
        val accounts = alrenix.accounts
        // Check if there are any accounts and if we can query their status.
        // If the status can't be queried, the accounts are removed and enrollment is tried once without retry.
        if(accounts != null && accounts.isNotEmpty()) {
            val accountIds: List<String> = accounts.map { it.userId }
            AlrenixSdk.getInstance().getAccountsStatus(accountIds, object: com.alrenix.sdk.ResultCallback<com.alrenix.sdk.model.EmptyModel> {
                // A successful status query means the stored accounts are usable, so enrollment
                // keeps its one clear-and-retry allowance.
                override fun success(accountsStatus: com.alrenix.sdk.model.EmptyModel) {
                    // Expected outcome, these are valid accounts, proceed with enrollment
                    enrollDevice(enrollCode, true, result)
                }

                override fun onError(throwable: Throwable) {
                    val error = "ALRENIX_ACCOUNT_STATUS_UNAVAILABLE: ${throwable.localizedMessage}"
                    // Clearing first means the only enrollment attempt starts without stored
                    // accounts, and passing false sends its failure straight to
                    // ALRENIX_UNAVAILABLE.
                    removeAccounts()
                    enrollDevice(enrollCode, false, result)
                }
            })
        } else {
            enrollDevice(enrollCode, true, result)
        }
    }

    /**
     * Example: called with true, a failure clears accounts and calls again with false; if that
     * also fails, Dart gets one error, and the result is answered exactly once on every path.
     */
    private fun enrollDevice(enrollCode: String, clearAndRetry: Boolean, result: MethodChannel.Result) {
        AlrenixSdk.getInstance().enroll(enrollCode, object : com.alrenix.sdk.ApproveCallback {
            override fun success() {
                result.success("enrolled")
            }

            override fun onError(throwable: Throwable) {
                // The first failure removes all accounts and retries once with clearAndRetry
                // false. The second failure is reported as ALRENIX_UNAVAILABLE, so the recursion
                // stops after two attempts.
                if (clearAndRetry) {
                    removeAccounts()
                    enrollDevice(enrollCode, false, result)
                } else {
                    result.error("ALRENIX_UNAVAILABLE", throwable.localizedMessage, null)
                }
            }
        })
    }

    private fun removeAccounts() {
        val accounts = AlrenixSdk.getInstance().accounts
        // Each stored account is removed by userId, using the list read once at the start.
        for (account: Account in accounts) {
            AlrenixSdk.getInstance().removeAccount(account.userId)
        }
    }

    /**
     * Maps approval to the string "authenticated" or to a fixed ALRENIX_UNAVAILABLE error; the
     * throwable's own message is not passed to Dart.
     */
    private class AuthenticateCallback(private val result: MethodChannel.Result) : com.alrenix.sdk.ApproveCallback {
        override fun success() {
            result.success("authenticated")
        }

        override fun onError(throwable: Throwable) {
            result.error("ALRENIX_UNAVAILABLE", "Authentication unavailable", null)
        }
    }

    private fun authenticate(userId: String?, sessionId: String?, result: MethodChannel.Result) {
        AlrenixSdk.getInstance().approve(userId, sessionId, AuthenticateCallback(result))
    }

    private fun saveUser(json: String, result: MethodChannel.Result) {
            try {
                // Replies with the Boolean from commit(), so Dart receives true only when the
                // write was persisted, and the write runs synchronously on the calling thread.
                result.success(getSharedPreferences("com.misavan.shared.user", Context.MODE_PRIVATE)
                        .edit()
                        .putString("json", json)
                        .commit())
            } catch(e: Exception) {
                // The descriptive text sits in the error-code slot, "shareUser" in the message
                // slot, and the exception string in details.
                result.error("Exception encountered while sharing user", "shareUser", e.toString());
            }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // For an already running activity, this is how a new deep link replaces sharedUri.
        captureIntentUri(intent)
    }

    private class IdmeCallHandler(private val dme: IDme): MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // "configure" answers with whatever configure returns; every other method name is
            // passed as-is to process and answered with true.
            val actionResult: Any = if ("configure" == call.method ) {
                dme.configure(call.arguments as String)
            } else {
                dme.process(call.method)
                true
            }
            result.success(actionResult)
        }
    }

    override fun suggestedAction(goTo: String, cont: String, rept: String, imagePath: String, lastResult: String) {
        // The five callback strings go to Dart as one map, with cont and rept under the keys
        // "continue" and "repeat".
        idmeChannel.invokeMethod("suggestedAction", mapOf("suggestedAction" to goTo,
                "continue" to cont,
                "repeat" to rept,
                "imagePath" to imagePath,
                "lastResult" to lastResult))
    }

    override fun showImage(image: String) {
        idmeChannel.invokeMethod("showImage", image)
    }

    override fun debugInfo(debug: String) {
        idmeChannel.invokeMethod("debugInfo", debug)
    }

    companion object {
        /**
         * These literals match the framework values of Intent.ACTION_VIEW and
         * Settings.ACTION_APPLICATION_DETAILS_SETTINGS.
         */
        private const val ACTION_VIEW = "android.intent.action.VIEW"
        private const val ACTION_APPLICATION_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS"
    }

}
