/*
 * Moshi-mapped enrollment date, kept as raw text, and allowed factor list; the list starts empty
 * so it stays non-null when the JSON omits that key.
 */
package com.alrenix.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class EnrollmentDetails {

  @com.squareup.moshi.Json(name = "enrolled_at")     public String       enrolledAt;
  @com.squareup.moshi.Json(name = "allowed_factors") public List<String> allowedFactors = new ArrayList<>();
}
