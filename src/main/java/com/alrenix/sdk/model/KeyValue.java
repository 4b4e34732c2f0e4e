/*
 * A key/value string pair with no setters, filled by Moshi from the "key" and "value" JSON fields
 * and carried across Parcels, as ApprovalRequest does for its extras.
 */
package com.alrenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public class KeyValue implements Parcelable {

  public static final Creator<KeyValue> CREATOR = new Creator<KeyValue>() {
    @Override
    public KeyValue createFromParcel(Parcel in) {
      return new KeyValue(in);
    }

    @Override
    public KeyValue[] newArray(int size) {
      return new KeyValue[size];
    }
  };

  @com.squareup.moshi.Json(name = "key")   private String key;
  @com.squareup.moshi.Json(name = "value") private String value;

  /**
   * Private, so instances come only from Moshi or from a Parcel.
   */
  private KeyValue() {
  }

  protected KeyValue(Parcel in) {
    key = in.readString();
    value = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes key then value, the order the Parcel constructor reads them back.
    dest.writeString(key);
    dest.writeString(value);
  }
}
