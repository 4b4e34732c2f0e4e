/*
 * Queries device and environment details, all inside the constructor. It reads a series of helper
 * objects built from the Context, the screen size, the SIM state and mobile network generation,
 * the audio output route, the processor count, whether a debugger is attached, the locale, the
 * time zone, and whether SdkStorage holds a private key. Any Exception raised along the way is
 * caught and its stack trace printed, so a failure at one step skips every step after it without
 * stopping construction.
 */
package com.alrenix.sdk.model;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alrenix.sdk.SdkStorage;

import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("CatchAndPrintStackTrace")
public class DeviceInfoCollector {

  public DeviceInfoCollector(Context context) {
    try {
      new e.a.a.a.c_2(context).a();
      e.a.a.a.d_2 osInfo = new e.a.a.a.d_2(context);
      osInfo.b();
      osInfo.a();
      osInfo.c();
      osInfo.d();
      osInfo.e();

      // The size string is split on "x"; e.g. "1080x1920" gives 1080.0 and 1920.0. A string with
      // no "x" throws ArrayIndexOutOfBoundsException, which the catch below absorbs.
      String[] size = new e.a.a.a.e_2(context).a().split("x");
      float width = Float.parseFloat(size[0]);
      float height = Float.parseFloat(size[1]);

      e.a.a.a.g_2 builders = new e.a.a.a.g_2(context);
      builders.a();
      builders.b();

      e.a.a.a.b_2 info = new e.a.a.a.b_2(context);
      info.a();
      info.b();

      e.a.a.a.f_2 network = new e.a.a.a.f_2(context);
      if (TextUtils.isEmpty(network.b())) {
        network.b();
      } else {
        network.a();
      }

      // getSystemService can return null, and then getSimState throws NullPointerException and the
      // catch ends collection at this point.
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

      int simState = tm.getSimState();
      String networkGeneration = networkGeneration(tm);

      inspectAudioRoute(context);

      int processors = Runtime.getRuntime().availableProcessors();
      boolean isDbgAttached = Debug.isDebuggerConnected();

      String country = Locale.getDefault().getCountry();
      String lang = Locale.getDefault().getDisplayLanguage();
      String timezone = TimeZone.getDefault().getDisplayName();
      boolean hasPrivateKey = SdkStorage.hasPrivateKey(context);

    } catch (Exception ex) {
      String message = "Could not instantiate object: " + ex.getLocalizedMessage();
      ex.printStackTrace();
    }
  }

  /**
   * Maps the network type to a generation label. A SecurityException, which is thrown when the
   * caller lacks the phone-state permission, gives "unidentified", as does any type not listed,
   * such as NETWORK_TYPE_NR.
   */
  private String networkGeneration(TelephonyManager tm) {
    int networkType;
    try {
      networkType = tm.getNetworkType();
    } catch (SecurityException ex) {
      return "unidentified";
    }
    switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_GPRS://2.5G
      case TelephonyManager.NETWORK_TYPE_EDGE://2.75G
      case TelephonyManager.NETWORK_TYPE_CDMA://2G
      case TelephonyManager.NETWORK_TYPE_1xRTT://2G
      case TelephonyManager.NETWORK_TYPE_IDEN:
        return "2G";

      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        return "3G";

      case TelephonyManager.NETWORK_TYPE_LTE:
        return "4G";

      default:
        return "unidentified";
    }
  }

  /**
   * Reads output device types through getDevices on API 23 and later; older versions lack that
   * call, so it falls back to the wired headset and Bluetooth A2DP checks.
   */
  private void inspectAudioRoute(Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (null == audioManager) {
      return;
    }

    if (Build.VERSION.SDK_INT >= 23) {
      AudioDeviceInfo[] adis = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      int adisSize = adis.length;
      for (int i = 0; i < adisSize; i++) {
        AudioDeviceInfo adi = adis[i];

        int type = adi.getType();
      }
    } else {
      audioManager.isWiredHeadsetOn();
      audioManager.isBluetoothA2dpOn();
    }

  }

}
