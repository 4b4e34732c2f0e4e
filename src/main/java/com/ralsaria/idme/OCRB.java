/*
 * Recognises a single character in a bitmap by matching it against one template image per label in
 * chars, loaded once in the constructor from drawables named "ocrb_" plus the lowercased label.
 * interpret scales each template to the source size by nearest-neighbour sampling and sums the
 * squared brightness differences over all pixels. It returns the label with the smallest sum.
 * Brightness comes from getWeightedRGB, which snaps near-black and near-white channels before
 * averaging.
 */
package com.ralsaria.idme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.lang.reflect.Field;

public class OCRB {

    final String TAG = "OCRB";

    OCR_Entry[] entries;
    /**
     * The order sets entry order and so decides which label wins a tie in interpret; "LT" is only
     * the resource-name form and is replaced by "<" after its bitmap is decoded.
     */
    String[] chars = {"LT","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","0","1","2","3","4","5","6","7","8","9"};
    Context context;

    public OCRB(Context context) {
        this.context = context;
        entries = new OCR_Entry[chars.length];

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Turning off inScaled decodes each template at its stored pixel size instead of scaling
        // it for screen density.
        opts.inScaled = false;
        for (int i = 0; i < entries.length; i++) {
            OCR_Entry e = new OCR_Entry();
            e.singleChar = chars[i];
            int resId = getResId("ocrb_" + e.singleChar.toLowerCase(), R.drawable.class);

            Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), resId, opts);


            if (chars[i].equals("LT")) {
                e.singleChar = "<";
            }

            e.bitmap = bitmap;
            entries[i] = e;
        }
    }

    /**
     * Reads the int constant of the static field named resName on c by reflection, for example
     * "ocrb_a" on R.drawable; getInt ignores its object argument for a static field, and -1 is
     * returned if the field is missing or unreadable.
     */
    public static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    public int[] getPixels(Bitmap bm) {
        int[] retPixels = new int[bm.getWidth() * bm.getHeight()];

        bm.getPixels(retPixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return retPixels;
    }

    /**
     * Example: red 50, green 200, blue 100 become 0, 255 and 100, giving 355 / 3 ≈ 118.3, so the
     * result always lies in 0 to 255.
     */
    public float getWeightedRGB(int pixel) {

        int red = Color.red(pixel);
        int blue = Color.blue(pixel);
        int green = Color.green(pixel);

        if (red < 60) red = 0;
        if (blue < 60) blue = 0;
        if (green < 60) green = 0;

        if (red > 195) red = 255;
        if (blue > 195) blue = 255;
        if (green > 195) green = 255;

        return (red + blue + green) / 3.0f;
    }

    public String interpret(Bitmap srcBitmap) {

        if (srcBitmap == null) return " ";
        float ret = 0;
        int h;
        int w;

        int entry_h;
        int entry_w;
        float diffFraction;
        float srcFraction;

        float lowest = 10000000000000000.0f;
        float diff;
        String retChar = " ";

        int[] srcPixels;
        int[] entryPixels;

        float h_src = srcBitmap.getHeight();
        float w_src = srcBitmap.getWidth();
        float h_entry;
        float w_entry;

        srcPixels = getPixels(srcBitmap);

        for (OCR_Entry entry : entries) {

            ret = 0;
            h_entry = entry.bitmap.getHeight();
            w_entry = entry.bitmap.getWidth();
            entryPixels = getPixels(entry.bitmap);
            for (h = 0; h < h_src; ++h) {
                for (w = 0; w < w_src; ++w) {
                    srcFraction = getWeightedRGB(srcPixels[(int) (w_src * h + w)]) / 255.0f;

                    // Maps source coordinates to template coordinates: with a 40-pixel-wide source
                    // and a 20-pixel-wide template, w = 39 gives (20 / 40) * 39 = 19.5, which is
                    // truncated to 19.
                    entry_h = (int)((h_entry / h_src) * h);
                    entry_w = (int)((w_entry / w_src) * w);

                    try {
                        // Both brightnesses are scaled to 0..1, so each pixel adds at most 1 to
                        // ret and a perfect match adds 0.
                        diffFraction = (getWeightedRGB(entryPixels[(int) ((int)(w_entry) * entry_h + entry_w)]) / 255.0f) - srcFraction;
                        diff = diffFraction * diffFraction;
                        ret = ret + diff;
                    }
                    catch (IndexOutOfBoundsException e) {
                        String msg = "IndexOutOfBound - Height: " + entry_h + " ; Width = " + entry_w + " entry Width = " + w_entry + " entry Height = " + h_entry;
                    }
                }
            }

            // Strict less-than keeps the earlier entry when two scores tie; if no entry scores
            // below lowest, the single space is returned.
            if (ret < lowest) {
                lowest = ret;
                retChar = entry.singleChar;
            }
        }
        return retChar;
    }

    class OCR_Entry {
        Bitmap bitmap;
        int[] pixels;
        String singleChar;
    }
}
