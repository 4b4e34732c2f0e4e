/*
 * Holds one enrolled account and moves it between three forms: a database row, an Android Parcel,
 * and JSON fields mapped by the Moshi annotations. The row form goes through the Cursor
 * constructor and toContentValues, which use the same column names. The Parcel form goes through
 * the Parcel constructor and writeToParcel. In the row, the device token and TOTP seed are never
 * stored in plain form: toContentValues packs them into a JSON object and AES-encrypts it with
 * SdkState.aesKey, and the Cursor constructor reverses this through decryptDtTotp. Both directions
 * read the static SdkState.aesKey at the moment they run.
 */
package com.alrenix.sdk.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.alrenix.sdk.SdkState;
import com.alrenix.sdk.crypto.CryptoUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Account implements Parcelable {

  private static final String TAG = Account.class.getSimpleName();

  /**
   * Android uses this to rebuild accounts from a Parcel; it defers to the protected Parcel
   * constructor, so the read order there must match writeToParcel.
   */
  public static final Creator<Account> CREATOR = new Creator<Account>() {
    @Override
    public Account createFromParcel(Parcel in) {
      return new Account(in);
    }

    @Override
    public Account[] newArray(int size) {
      return new Account[size];
    }
  };

  /**
   * The json name on each annotation is the key Moshi reads and writes; fields without an
   * annotation use their Java names.
   */
  @com.squareup.moshi.Json(name = "user_id")    private String   userId;
  @com.squareup.moshi.Json(name = "username")   private String   username;
  @com.squareup.moshi.Json(name = "device_id")  private String   deviceId;
  private String   apiServerBaseUrl;
  private List<String> allowedFactors;
  @com.squareup.moshi.Json(name = "service_id")   private String serviceId;
  @com.squareup.moshi.Json(name = "service_name") private String serviceName;
  @com.squareup.moshi.Json(name = "device_token") private String deviceToken;
  @com.squareup.moshi.Json(name = "totp_seed")    private String totpSeed;
  /**
   * enrolledAt and updatedAt go to and from the row as epoch milliseconds, and are not part of the
   * Parcel form.
   */
  private Date           enrolledAt;
  private Date           updatedAt;
  /**
   * Carried only in the Parcel form, as its ordinal or as -1 for null.
   */
  private STATUS         status;

  public Account() {
  }

  /**
   * Columns are looked up by name, so a column that is absent throws IllegalArgumentException from
   * getColumnIndexOrThrow; the plain device token and seed come only from decrypting
   * encrypted_dt_totp.
   */
  public Account(Cursor cursor) {
    userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
    username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
    deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
    // Must run after userId is set, since older rows take the IV from it.
    decryptDtTotp(cursor.getString(cursor.getColumnIndexOrThrow("encrypted_dt_totp")));
    apiServerBaseUrl = cursor.getString(cursor.getColumnIndexOrThrow("ft_api_server_base_url"));
    // Reverses the TextUtils.join in toContentValues; e.g. "a,b" gives [a, b]. The list from
    // Arrays.asList is fixed-size, and a null column throws NullPointerException here.
    allowedFactors = Arrays.asList(cursor.getString(cursor.getColumnIndexOrThrow("allowed_factors")).split(","));
    serviceId = cursor.getString(cursor.getColumnIndexOrThrow("service_id"));
    serviceName = cursor.getString(cursor.getColumnIndexOrThrow("service_name"));
    enrolledAt = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("enrolled_at")));
    updatedAt = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")));
  }

  protected Account(Parcel in) {
    userId = in.readString();
    username = in.readString();
    deviceId = in.readString();
    deviceToken = in.readString();
    totpSeed = in.readString();
    serviceId = in.readString();
    serviceName = in.readString();
    apiServerBaseUrl = in.readString();
    allowedFactors = in.createStringArrayList();
    int tmpStatus = in.readInt();
    // -1 restores a null status, as written by writeToParcel; any other value indexes STATUS, so 1
    // gives UNENROLLED.
    status = tmpStatus == -1 ? null : STATUS.values()[tmpStatus];
  }

  /**
   * Fills deviceToken and totpSeed from the stored column. On any failure it prints the stack
   * trace and returns, leaving both fields as they were, which is null for a newly built object.
   */
  private void decryptDtTotp(String encryptedDtTotp) {
    String json;
    try {
      // The column is "<Base64 IV>:<ciphertext>". Rows stored before the IV was kept with them
      // have no ":" and use the first 16 bytes of userId in the default charset, zero-padded.
      int sep = encryptedDtTotp.indexOf(':');
      // When sep is -1, substring(sep + 1) below starts at 0 and the whole column is treated as
      // ciphertext. For rows written by encryptDtTotp, sep is 24, so the IV text is characters 0
      // to 23 and the ciphertext starts at 25.
      byte[] iv = sep < 0 ? Arrays.copyOfRange(userId.getBytes(), 0, 16)
          : Base64.decode(encryptedDtTotp.substring(0, sep), Base64.NO_WRAP);
      json = CryptoUtils.decryptAes(encryptedDtTotp.substring(sep + 1), SdkState.aesKey, iv);
    } catch (Exception e) {
      String message = "Could not decrypt DT and TOTP column, " + e.getMessage();
      e.printStackTrace();
      return;
    }

    try {
      JSONObject payload = new JSONObject(json);
      // getString throws JSONException when a key is missing, so a payload holding only
      // device_token sets deviceToken and leaves totpSeed untouched.
      deviceToken = payload.getString("device_token");
      totpSeed = payload.getString("totp_seed");
    } catch (JSONException ex) {
      String message = "Encrypted Device Token and TOTP JSON malformed: " + ex.toString();
      ex.printStackTrace();
    }
  }

  /**
   * Returns "<Base64 IV>:<ciphertext>" for toContentValues, or null when building the JSON or
   * encrypting throws, in which case the column is stored as null.
   */
  private String encryptDtTotp() {
    String encrypted = null;
    try {
      JSONObject payload = new JSONObject();
      payload.put("device_token", deviceToken);
      payload.put("totp_seed", totpSeed);

      // A fresh random IV each time, stored in front of the ciphertext.
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      // 16 bytes encode to 24 Base64 characters with no line break, and the Base64 alphabet has no
      // ':', so the first ':' that decryptDtTotp finds is at index 24.
      encrypted = Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
          + CryptoUtils.encryptAes(payload.toString(), SdkState.aesKey, iv);
    } catch (JSONException ex) {
      String message = "Set encrypted Device Token and TOTP seed JSON malformed: " + ex.toString();
      ex.printStackTrace();
    } catch (Exception e) {
      String message = "Could not encrypt DT and TOTP, " + e.getMessage();
      e.printStackTrace();
    }

    return encrypted;
  }

  public void setApiServerBaseUrl(String apiServerBaseUrl) {
    this.apiServerBaseUrl = apiServerBaseUrl;
  }

  public void setEnrolledAt(Date enrolledAt) {
    this.enrolledAt = enrolledAt;
  }

  public void setAllowedFactors(List<String> allowedFactors) {
    this.allowedFactors = allowedFactors;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceToken() {
    return deviceToken;
  }

  public String getApiServerBaseUrl() {
    return apiServerBaseUrl;
  }

  public String getTotpSeed() {
    return totpSeed;
  }

  public String getUserId() {
    return userId;
  }

  /**
   * Because each call encrypts with a new IV, two calls for the same account give different
   * encrypted_dt_totp values. allowedFactors, enrolledAt and updatedAt must be non-null, or this
   * throws NullPointerException.
   */
  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();

    cv.put("user_id", userId);
    cv.put("username", username);
    cv.put("device_id", deviceId);
    cv.put("encrypted_dt_totp", encryptDtTotp());
    cv.put("ft_api_server_base_url", apiServerBaseUrl);
    cv.put("allowed_factors", TextUtils.join(",", allowedFactors));
    cv.put("service_id", serviceId);
    cv.put("service_name", serviceName);
    cv.put("enrolled_at", enrolledAt.getTime());
    cv.put("updated_at", updatedAt.getTime());

    return cv;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must stay in step with the Parcel constructor; adding or moving a field on
    // only one side misreads every field after it.
    dest.writeString(userId);
    dest.writeString(username);
    dest.writeString(deviceId);
    dest.writeString(deviceToken);
    dest.writeString(totpSeed);
    dest.writeString(serviceId);
    dest.writeString(serviceName);
    dest.writeString(apiServerBaseUrl);
    dest.writeStringList(allowedFactors);
    dest.writeInt(status == null ? -1 : status.ordinal());
  }


  /**
   * Ordinals travel in the Parcel, so reordering the constants changes how statuses that were
   * already parcelled are read.
   */
  public enum STATUS {
    ENROLLED,
    UNENROLLED
  }
}
