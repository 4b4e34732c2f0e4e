/*
 * Turns the IDme camera frame into MRZ text and parsed fields. readMRZ works on a copy of
 * idme.mainImage: it takes a lower band of the frame and passes it through
 * ImageUtils.increaseContrast and determineRotation. It stops at 3 degrees or more and rotates
 * above a smaller threshold. Histograms and line detection then bound the MRZ and cut it into one
 * bitmap per character. OCRB reads each bitmap, the text is split into lines on idme, parsed by
 * MRZReader, and recorded by writeToJson. Located failures set state names on idme and call
 * idme.done(); an unexpected exception returns null.
 */
package com.ralsaria.idme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MRZScanner {

    enum DocumentType {
        ID, PASSPORT
    }

    final String TAG = "MRZScanner";
    ImageView debugImageView = null;
    DocumentType documentType = DocumentType.ID;
    IDme idme;
    Context context;
    String fullMRZ;

    public MRZScanner(IDme idme0, DocumentType docType) {
        documentType = docType;
        idme = idme0;
        context = idme.context;
    }

    /**
     * Shared exit for the failures after the rotation check: sets the next, continue and repeat
     * state names on idme, then calls idme.done().
     */
    private void failMRZ(){
        idme.gotoState = "failedMRZ";
        idme.contState = "none";
        idme.repeatState = "prepareFirstDoc2";
        idme.done();
    }

    private Bitmap histoToImage(float[] hi, boolean horizontal) {
        Bitmap bitmap = null;
        Paint p = new Paint();
        p.setColor(Color.RED);
        p.setStyle(Paint.Style.STROKE);
        if (horizontal) {
            bitmap = Bitmap.createBitmap(255, hi.length, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (int i = 0; i < hi.length; i++) {
                canvas.drawLine(0, i, 255 * hi[i], i, p);
            }
        } else {
            bitmap = Bitmap.createBitmap(hi.length, 255, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (int i = 0; i < hi.length; i++) {
                canvas.drawLine(i, 255, i, 255 - 255 * hi[i], p);
            }
        }
        return bitmap;
    }

    /**
     * Adds a checkFirstDoc entry to the idme protocol from the fields MRZReader set, with an empty
     * images array. Exceptions are printed and not rethrown.
     */
    private void writeToJson(){

        try {

            JSONObject data = idme.addObjectToProtocol("checkFirstDoc");
            data.put("time", idme.getTimeString());
            data.put("docNumber", idme.documentNumber);
            data.put("dateOfBirth", idme.birthDate);
            data.put("dateOfExpiry", idme.expirationDate);
            data.put("nationality", idme.nationality);
            data.put("issuingState", idme.issuingState);
            data.put("names", idme.names);
            data.put("givenNames", idme.givenNames);
            JSONArray images = new JSONArray();
            data.put("images", images);
            // split drops trailing empty strings, so a passport's "L0\nL1\n\n" gives two parts and
            // no mrzLine3 is written.
            data.put("mrzLine1", fullMRZ.split("\n")[0]);
            data.put("mrzLine2", fullMRZ.split("\n")[1]);
            if (fullMRZ.split("\n").length > 2)
                data.put("mrzLine3", fullMRZ.split("\n")[2]);
            data.put("compositeCheckDigitValid", idme.compositeCheckDigitValid);
            data.put("mrzkeyValid", idme.mrzkeyValid);

        } catch (Exception e){
            String errorMsg = "Exception while writing MRZ-Scanner-JSON: " + e.getMessage();
            e.printStackTrace();
        }
    }

    public String readMRZ(String imageName) {
        try {

            // The copy keeps contrast changes and whitening out of idme.mainImage.
            int[] mainImage = new int[idme.mainImage.length];
            System.arraycopy(idme.mainImage, 0, mainImage, 0, idme.mainImage.length);

            int ww0 = idme.mainImageWidth;
            int hh0 = idme.mainImageHeight;

            // For the search band, passports use x from 6% over 88% of the width and y from 68%
            // over 30% of the height; cards use 2%/96% and 54%/38%. A 1000x700 passport frame
            // gives x 60-940 and y 476-686.
            int xstart0 = (int) (ww0 * (0.06));
            double wpcnt = 0.88;
            double hpcnt = 0.3;
            int ydelta = 0;
            if (idme.isCard) {
                xstart0 = (int) (ww0 * (0.02));
                wpcnt = 0.96;
                hpcnt = 0.38;
            }
            int ww1 = (int) (ww0 * wpcnt);
            int hh1 = (int) (hh0 * hpcnt);
            int ystart0 = (int) (hh0 * 0.68) - ydelta;
            if (idme.isCard) ystart0 = (int) (hh0 * 0.54) - ydelta;

            int ystart0plushh1 = ystart0 + hh1;
            ImageUtils.increaseContrast(mainImage, ww0, hh0, ystart0, ystart0plushh1);
            // Skew is sampled in a window half the band's width, starting an eighth in, over the
            // lower three quarters of its height. The result is converted from radians to degrees
            // below.
            double angle = ImageUtils.determineRotation(mainImage, ww0, hh0, xstart0 + ww1 / 8, ystart0 + (hh1 / 4), (ww1 - (ww1 / 2)), (hh1 - (hh1 / 4)));
            angle = angle * 180 / Math.PI;
            String msgRot = "Rotation is " + angle;

            // The state moves to badRotationFirst with scanFirstDoc as the repeat state.
            if (Math.abs(angle) >= 3) {
                idme.gotoState = "badRotationFirst";
                idme.contState = "none";
                idme.repeatState = "scanFirstDoc";
                idme.done();
                return "";
            }

            // Rotation is applied only above 1 degree on cards or 0.6 on passports. The band
            // limits computed before rotation are reused on the rotated image.
            if (Math.abs(angle) > ((idme.isCard) ? 1 : 0.6)) {
                Bitmap oldImage = ImageUtils.bitmapFromPixels(mainImage, ww0, hh0, 0, 0, ww0, hh0);
                Bitmap image = ImageUtils.rotateImage(oldImage, (float) -angle);
                mainImage = ImageUtils.getPixels(image);
                ww0 = idme.mainImageWidth = image.getWidth();
                hh0 = idme.mainImageHeight = image.getHeight();

                ImageUtils.increaseContrast(mainImage, ww0, hh0, ystart0, ystart0plushh1);
            }

            String mrzText = "";
            float[] h = null;
            int[] maxRange = null;
            int fudge = (idme.isCard) ? 3 : 2;
            // The vertical profile spans the middle three quarters of the band. findDarkRanges
            // gives a low and high offset from ystart0, with fudge 3 for cards and 2 for
            // passports.
            h = ImageUtils.vHisto(mainImage, ww0, hh0, xstart0 + ww1 / 8, ystart0, ww1 - ww1 / 4, hh1, true, true);
            maxRange = ImageUtils.findDarkRanges(h, fudge);
            int ylow = maxRange[0];
            int yhigh = maxRange[1];
            int hhh = yhigh - ylow;
            int hhhHisto = hhh;
            if (hhhHisto <= 0) hhhHisto = 1;
            int ystart = ((ylow > 0) ? ystart0 + ylow : ystart0);
            h = ImageUtils.hHisto(mainImage, ww0, hh0, xstart0, ystart, ww1, hhhHisto, true, true, (!idme.isCard));
            // Expected character width is 65% of the frame width over 30 card characters, or 80%
            // over 44 passport characters. At 1000 px this gives 21 or 18 px after the int cast.
            float ww = (idme.isCard) ? ww0 * 0.65f / 30 : ww0 * 0.80f / 44;
            int maxRange0 = ImageUtils.findBrightSlot(h, false, (int) ww, (int) (ww0 * 0.25));
            int maxRange1 = ImageUtils.findBrightSlot(h, true, (int) ww, (int) (ww0 * 0.75));

            // Make sure no error when getting histogram for x and y
            if (maxRange0 < 0 || maxRange1 < 0 || ylow < 0 || yhigh < 0) {
                idme.debug("Failed to locate MRZ on image (31)");
                failMRZ();
                return "";
            }

            int xlow = maxRange0;
            int xhigh = maxRange1;
            int max = xhigh - xlow;
            // Adds a margin of 0.5% of the found width on each side, so an 800 px span gives 4 px.
            int emargin = max / 200;
            // Passports get a white strip of 20% of the found height starting at 40%: with hhh =
            // 100, that is 20 rows from ystart+40.
            if (!idme.isCard)
                ImageUtils.setToColor(mainImage, ww0, hh0, xstart0, ystart + hhh * 40 / 100, ww1, hhh * 20 / 100, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF);
            // getLines searches the found area padded by hhh/20 above and below. ylines holds
            // start and end rows in pairs, and a 0 at index 2 or 4 is treated as a missing line.
            int[] ylines = ImageUtils.getLines(mainImage, ww0, hh0, xstart0 + xlow - emargin, ystart0 + ylow - hhh / 20, (xhigh - xlow) + (emargin * 2), hhh + 2 * (hhh / 20));

            // Make sure enough MRZ lines were found
            if (ylines[2] == 0 || (idme.isCard && ylines[4] == 0)) {
                idme.debug("Not enough lines found in MRZ (11)");
                failMRZ();
                return "";
            }

            // One slot per character: 3 x 30 for cards, 2 x 44 for passports.
            Bitmap[] mrz = (idme.isCard) ? new Bitmap[90] : new Bitmap[88];

            // Slots are filled in reverse line order. On cards, the line at ylines[0] fills slots
            // 60-89 and the one at ylines[4] fills 0-29, becoming mrz0; passports fill 44-87, then
            // 0-43.
            if (idme.isCard) {
                if (ImageUtils.extractCharacters(mainImage, ww0, hh0, xstart0 + xlow - emargin, ylines[0], (xhigh - xlow) + (emargin * 2), ylines[1] - ylines[0], mrz, 60, 30) == false) {
                    idme.debug("Not enough characters in MRZ (12)");
                    failMRZ();
                    return "";
                }
                if (ImageUtils.extractCharacters(mainImage, ww0, hh0, xstart0 + xlow - emargin, ylines[2], (xhigh - xlow) + (emargin * 2), ylines[3] - ylines[2], mrz, 30, 30) == false) {
                    idme.debug("Not enough characters in MRZ (12)");
                    failMRZ();
                    return "";
                }
                if (ImageUtils.extractCharacters(mainImage, ww0, hh0, xstart0 + xlow - emargin, ylines[4], (xhigh - xlow) + (emargin * 2), ylines[5] - ylines[4], mrz, 0, 30) == false) {
                    idme.debug("Not enough characters in MRZ (12)");
                    failMRZ();
                    return "";
                }
            } else {
                if (ImageUtils.extractCharacters(mainImage, ww0, hh0, xstart0 + xlow - emargin, ylines[0], (xhigh - xlow) + (emargin * 2), ylines[1] - ylines[0], mrz, 44, 44) == false) {
                    idme.debug("Not enough characters in MRZ (12)");
                    failMRZ();
                    return "";
                }
                if (ImageUtils.extractCharacters(mainImage, ww0, hh0, xstart0 + xlow - emargin, ylines[2], (xhigh - xlow) + (emargin * 2), ylines[3] - ylines[2], mrz, 0, 44) == false) {
                    idme.debug("Not enough characters in MRZ (12)");
                    failMRZ();
                    return "";
                }
            }

            OCRB ocrb = new OCRB(context);
            // Slots are read in order, and the substrings below assume each yields exactly one
            // character.
            for (Bitmap bm : mrz) {
                String c = ocrb.interpret(bm);
                mrzText += c;
            }
            if (idme.isCard) {
                idme.mrz0 = mrzText.substring(0, 30);
                idme.mrz1 = mrzText.substring(30, 60);
                idme.mrz2 = mrzText.substring(60, 90);
            } else {
                idme.mrz0 = mrzText.substring(0, 44);
                idme.mrz1 = mrzText.substring(44, 88);
                idme.mrz2 = "";
            }

            mrzText = idme.mrz0 + "\n" + idme.mrz1 + "\n" + idme.mrz2 + "\n";
            String OCRmsg2 = "mrzLine1 = " + idme.mrz0;
            OCRmsg2 = "mrzLine2 = " + idme.mrz1;
            OCRmsg2 = "mrzLine3 = " + idme.mrz2;
            fullMRZ = mrzText;
            // This must run before writeToJson, which reads the fields and flags MRZReader sets on
            // idme.
            MRZReader reader = new MRZReader(idme, idme.isCard);
            reader.read(idme.mrz0, idme.mrz1, idme.mrz2);

            // Generate and write protocol for checkFirstDoc
            writeToJson();

            return mrzText;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public void setDebugImageView(ImageView debugImageView0) {
        debugImageView = debugImageView0;
    }

}
