/*
 * Builds synthetic camera JPEGs for the tests. picture() paints a beige page and a grey photo
 * block, then hands the canvas to each Page with a Geometry for the chosen format. It may add a
 * flash spot, then adds the same seeded noise every time, pads the page into a taller frame and
 * turns it a quarter. Finally it writes a temporary JPEG and returns its path. mrz() supplies the
 * Page that prints the machine-readable lines; the tests write their other Pages as lambdas.
 */
package com.ralsaria.idme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Pictures of documents as the camera delivers them: the page lies in the band that SavePictureTask
 * keeps, turned a quarter so that its turn puts the page upright, with a little sensor noise. The
 * MRZ is printed in OCR-B from Debian's fonts-ocr-b.
 */
final class Documents {
    /**
     * Two 44-character lines, which the tests expect to be read as document number L898902C3,
     * birth 740812, expiry 120415 and names ERIKSSON / ANNA MARIA.
     */
    static final String[] PASSPORT = {"P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
            "L898902C36UTO7408122F1204159<<<<<<<<<<<<<<<8"};
    /**
     * Three 30-character lines: the document number is in the first, the dates in the second and
     * the names in the third.
     */
    static final String[] CARD = {"IDD<<T220001293<<<<<<<<<<<<<<<", "6408125<3010312D<<<<<<<<<<<<<2",
            "MUSTERMANN<<ERIKA<<<<<<<<<<<<<"};
    private static final int W = 2100;
    /**
     * 2100 × 1400 px, a 3:2 page picture.
     */
    private static final int H = W * 2 / 3;

    interface Page {
        void draw(Canvas page, Geometry at);
    }

    /** Centimetres on the document to pixels, as DocChecker.applyCoors places the document. */
    static final class Geometry {
        /**
         * Chooses either the card size, 8.56 × 5.4 cm with 5 % side margins, or the passport page,
         * 12.5 × 8.8 cm with 10 % margins.
         */
        final boolean card;

        Geometry(boolean card) {
            this.card = card;
        }

        float x(double cm) {
            double p = card ? 0.05 : 0.10;
            // The document spans the width between the margins: for a card x(0) = 105 and x(8.56)
            // = 1995, for a passport x(0) = 210 and x(12.5) = 1890.
            return (float) (W * p + cm * W * (1 - 2 * p) / (card ? 8.56 : 12.5));
        }

        float y(double cm) {
            // The height keeps the document's aspect ratio and is centred vertically: a card is
            // 1890 × 5.4 / 8.56 ≈ 1192 px tall from y ≈ 104, a passport 1680 × 8.8 / 12.5 ≈ 1183
            // px from y ≈ 109.
            double height = W * (1 - 2 * (card ? 0.05 : 0.10)) * (card ? 5.4 / 8.56 : 8.8 / 12.5);
            return (float) ((H - height) / 2 + cm * height / (card ? 5.4 : 8.8));
        }

        void fill(Canvas page, int color, double left, double top, double width, double height) {
            Paint paint = new Paint();
            paint.setColor(color);
            page.drawRect(x(left), y(top), x(left + width), y(top + height), paint);
        }
    }

    /** The MRZ lines, 80 % of the page wide, near its foot; turned by tilt degrees. */
    static Page mrz(String[] lines, float tilt) {
        return (page, at) -> {
            Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setColor(Color.rgb(25, 25, 30));
            ink.setTypeface(Typeface.createFromFile("/usr/share/fonts/opentype/ocr-b/OCRB.otf"));
            ink.setTextSize(100);
            // Measuring at size 100 first gives the scale, because text width grows in proportion
            // to size, so 100 × 1680 / width makes the first line about 1680 px wide; all lines
            // share that size and left edge.
            float size = 100 * W * 0.80f / ink.measureText(lines[0]);
            ink.setTextSize(size);
            float x = (W - ink.measureText(lines[0])) / 2;
            float y0 = lines.length == 3 ? H * 0.62f : H * 0.80f;
            // save and restore confine the tilt, turned about the middle of the first baseline, to
            // the MRZ, so marks drawn after it stay straight.
            page.save();
            page.rotate(tilt, W / 2f, y0);
            for (int i = 0; i < lines.length; i++) {
                page.drawText(lines[i], x, y0 + i * size * 1.25f, ink);
            }
            page.restore();
        };
    }

    /** Writes the picture, with a bright flash reflection in the middle if asked for. */
    static String picture(boolean card, boolean flash, Page... marks) throws Exception {
        Bitmap doc = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas page = new Canvas(doc);
        page.drawColor(Color.rgb(214, 208, 196));
        Geometry at = new Geometry(card);
        // Every picture gets this photo block at 0.6, 0.8 cm, sized 2.2 × 2.4 cm on a card and 3.2
        // × 4.0 cm on a passport.
        at.fill(page, Color.rgb(150, 140, 130), 0.6, 0.8, card ? 2.2 : 3.2, card ? 2.4 : 4.0);
        for (Page mark : marks) {
            mark.draw(page, at);
        }
        if (flash) {
            Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setColor(Color.WHITE);
            // The reflection is a white disc of radius 84 px at the picture's centre.
            page.drawCircle(W / 2f, H / 2f, W / 25f, white);
        }
        int[] pixels = new int[W * H];
        doc.getPixels(pixels, 0, W, 0, 0, W, H);
        // The fixed seed gives every picture the same noise. Each pixel shifts all three channels
        // together by −6 to 6, clamp keeps them within 0..255, and Color.rgb makes the pixel
        // opaque.
        Random noise = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            int d = noise.nextInt(13) - 6;
            int p = pixels[i];
            pixels[i] = Color.rgb(clamp(Color.red(p) + d), clamp(Color.green(p) + d), clamp(Color.blue(p) + d));
        }
        doc.setPixels(pixels, 0, W, 0, 0, W, H);

        // The frame is 2100 × 2800 px of dark grey with the page 700 px from its top; turning it
        // by −90 degrees yields a 2800 × 2100 landscape picture.
        Bitmap upright = Bitmap.createBitmap(W, W * 4 / 3, Bitmap.Config.ARGB_8888);
        Canvas frame = new Canvas(upright);
        frame.drawColor(Color.rgb(60, 60, 60));
        frame.drawBitmap(doc, 0, (upright.getHeight() - H) / 2f, null);
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        Bitmap camera = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), turn, true);
        File file = File.createTempFile("document", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            camera.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        return file.getPath();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
