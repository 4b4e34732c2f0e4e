// Stand-in for Flutter's BinaryMessenger: carries method calls between the channels and the Dart
// side as Java objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A call from Android to the Dart side. */
    void send(String channel, MethodCall call);

    /** The handler for calls from the Dart side on this channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
