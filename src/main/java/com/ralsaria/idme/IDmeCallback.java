/*
 * Hooks a host implements to show an image by name, receive debug text, and receive a suggested
 * action with forward and backward choices.
 */
package com.ralsaria.idme;

public interface IDmeCallback {

    void showImage(String imageName);
    void debugInfo(String message);
    void suggestedAction(String action, String forward, String keyForward, String backward, String keyBackward);
}
