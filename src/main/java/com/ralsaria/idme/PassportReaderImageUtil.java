package com.ralsaria.idme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the face image read from the passport chip.
 */
class PassportReaderImageUtil {

    /**
     * Formats the platform decodes (JPEG, as most chips store it) become a Bitmap; others, such
     * as JPEG 2000 or WSQ, throw.
     */
    static Bitmap decodeImage(Context context, String mimeType, InputStream inputStream) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (bitmap == null) {
            throw new IOException("Cannot decode face image of type " + mimeType);
        }
        return bitmap;
    }
}
