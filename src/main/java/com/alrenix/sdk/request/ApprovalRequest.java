/*
 * Holds one incoming approval request, built from a Bundle of string values by fromBundle and
 * passed between components as a Parcel. fromBundle parses each string into a typed field, and
 * setExpiry and setType normalise the timeout and the type. Extras are not read from the Bundle
 * and arrive only through setExtras. The decision starts as UNKNOWN and travels in the Parcel as
 * its ordinal.
 */
package com.alrenix.sdk.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alrenix.sdk.model.KeyValue;

public class ApprovalRequest implements Parcelable {
  private static final String TAG = ApprovalRequest.class.getSimpleName();

  public static final Creator<ApprovalRequest> CREATOR = new Creator<ApprovalRequest>() {
    @Override
    public ApprovalRequest createFromParcel(Parcel in) {
      return new ApprovalRequest(in);
    }

    @Override
    public ApprovalRequest[] newArray(int size) {
      return new ApprovalRequest[size];
    }
  };


  private boolean         approveCombo;
  private String          userId;
  private String          sessionId;
  private String          serviceId;
  private String          type;
  private String          body;
  private boolean         allowActionable;
  private boolean         hasExtra;
  private KeyValue[]      extras;
  private ApprovalRequest.Decision result;
  private long            expiry;

  public ApprovalRequest() {
    this.result = Decision.UNKNOWN;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; booleans travel as single bytes,
   * and any nonzero byte reads as true.
   */
  protected ApprovalRequest(Parcel in) {
    expiry = in.readLong();
    type = in.readString();
    int tmpResult = in.readInt();
    // -1 restores a null decision; any other value indexes Decision, e.g. 2 gives REJECT_INITIAL.
    result = tmpResult == -1 ? null : Decision.values()[tmpResult];
    userId = in.readString();
    sessionId = in.readString();
    serviceId = in.readString();
    body = in.readString();
    approveCombo = in.readByte() != 0;
    allowActionable = in.readByte() != 0;
    hasExtra = in.readByte() != 0;

    // A null array comes back null and leaves extras null; otherwise each element is cast back to
    // KeyValue, which the Parcel can build through the class loader passed here.
    Parcelable[] extraParcels = in.readParcelableArray(KeyValue.class.getClassLoader());
    if (extraParcels != null) {
      extras = new KeyValue[extraParcels.length];
      for (int i = 0; i < extraParcels.length; i++) {
        extras[i] = (KeyValue) extraParcels[i];
      }
    }
  }

  /**
   * Every value is read as a string; Boolean.parseBoolean gives true only for "true" in any letter
   * case, so a missing or different value gives false.
   */
  public static ApprovalRequest fromBundle(Bundle b) {
    ApprovalRequest request = new ApprovalRequest();
    try {
      // A missing or non-numeric timeout throws inside the try and falls back to setExpiry(0),
      // which stores (0 - 4) * 1000 = -4000.
      request.setExpiry(Long.parseLong(b.getString("timeout")));
    } catch (Exception e) {
      request.setExpiry(0);
    }

    request.setType(b.getString("type"));

    request.approveCombo = Boolean.parseBoolean(b.getString("approve_combo"));

    request.userId = b.getString("user_id");
    // In approve-combo mode with a recording_id, the session id is the part before the first ':';
    // e.g. "abc:7" gives "abc", and a value with no ':' is kept whole. A recording_id key whose
    // value is null throws NullPointerException here.
    request.sessionId = request.approveCombo && b.containsKey("recording_id")
        ? b.getString("recording_id").split(":")[0]
        : b.getString("session_id");

    request.serviceId = b.getString("service_id");

    request.body = b.getString("body");

    request.allowActionable = Boolean.parseBoolean(b.getString("allow_actionable"));

    request.hasExtra = Boolean.parseBoolean(b.getString("has_extra"));

    return request;
  }




  public void setType(String type) {
    // A null or empty type becomes "Login".
    this.type = TextUtils.isEmpty(type) ? "Login" : type;
  }

  public void setExtras(KeyValue[] extras) {
    this.extras = extras;
  }

  public void setExpiry(long expiry) {
    // Subtracts 4 and multiplies by 1000; e.g. a timeout of 30 stores 26000. Passing getExpiry()
    // back in applies the scaling a second time.
    this.expiry = (expiry - 4) * 1000;
  }


  @Override
  public int describeContents() {
    return 0;
  }

  public String getSessionId() {
    return sessionId;
  }

  public long getExpiry() {
    return expiry;
  }

  public String getUserId() {
    return userId;
  }

  public boolean hasExtra() {
    return hasExtra;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order must mirror the Parcel constructor; a null extras array is written as null and
    // read back as null.
    dest.writeLong(expiry);
    dest.writeString(type);
    dest.writeInt(result == null ? -1 : result.ordinal());
    dest.writeString(userId);
    dest.writeString(sessionId);
    dest.writeString(serviceId);
    dest.writeString(body);
    dest.writeByte((byte) (approveCombo ? 1 : 0));
    dest.writeByte((byte) (allowActionable ? 1 : 0));
    dest.writeByte((byte) (hasExtra ? 1 : 0));
    dest.writeParcelableArray(extras, 0);
  }

  /**
   * Ordinals travel in the Parcel, so the order of the constants must stay fixed for requests that
   * were already parcelled.
   */
  public enum Decision {
    UNKNOWN,
    APPROVE,
    REJECT_INITIAL,
    REJECT_NO_FRAUD,
    REJECT_FRAUD
  }
}
