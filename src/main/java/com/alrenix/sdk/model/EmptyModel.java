/*
 * Has no fields or methods of its own, so mapping JSON to it keeps nothing.
 */
package com.alrenix.sdk.model;

@SuppressWarnings("WeakerAccess")
public class EmptyModel {

}
