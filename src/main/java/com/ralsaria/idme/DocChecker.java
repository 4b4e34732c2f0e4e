/*
 * Runs colour and brightness probes over a captured document image, then routes the capture flow
 * by setting the state fields on the shared idme object. Each probe first calls applyCoors, which
 * turns a position in centimetres on the document into a pixel box stored in x0..y1, and then
 * calls one of the find methods to scan that box. The box is shared, so every find call depends on
 * the applyCoors call made just before it. doChecks picks a checker by the prefix of idme.mrz0,
 * and that checker's result decides whether the flow goes to NFC, to a second document or to a
 * failure state. Check outcomes collect in checkResults, which is stored inside this state's
 * protocol entry.
 */
package com.ralsaria.idme;

import android.content.Context;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DocChecker {
    final String TAG = "DocChecker";

    // left, top, right, bottom
    int x0;
    /**
     * Written by applyCoors and read by each find method, so they hold the box from the latest
     * applyCoors call.
     */
    int y0;
    int x1;
    int y1;

    /**
     * Protocol entry for idme.currentState; each addToProtocol overload writes here.
     */
    JSONObject jsonObject;
    /**
     * Pass/fail flags of the probes; the constructor places this object in jsonObject under
     * CheckResults.
     */
    JSONObject checkResults;

    IDme idme;

    /**
     * Starts as idme.docVersion, with null turned into an empty string so the equals tests in
     * doChecks never see null; doChecks may fill it by probing when it is empty.
     */
    String docVersion;

    public DocChecker(IDme idme) {
        this.idme = idme;
        docVersion = idme.docVersion;
        if (docVersion == null) docVersion = "";

        // getJSONObject throws when the state has no entry yet or the entry is not an object, and
        // in that case a new entry is created through addObjectToProtocol.
        try {
            jsonObject = idme.protocl.getJSONObject(idme.currentState);
        } catch (JSONException e) {
            jsonObject = idme.addObjectToProtocol(idme.currentState);
        }
        // A fresh results object is made on each construction and stored in the protocol before
        // any result is added, so later addToCheckResults calls fill the object that the entry
        // holds.
        checkResults = new JSONObject();
        addToProtocol("CheckResults", checkResults);
    }

    /**
     * Sends the flow to NFC reading with no repeat target; like the other routing helpers, it sets
     * all three state fields before calling idme.done().
     */
    private void useNFC() {
        idme.gotoState = "prepareNFC";
        idme.contState = "prepareNFC";
        idme.repeatState = "none";
        idme.done();
    }

    /**
     * When secondCheck is true the flow goes to prepareSecondID1, otherwise to decideWhatsNext; in
     * both cases the repeat target is prepareFirstDoc2.
     */
    private void noNFC(Boolean secondCheck) {
        idme.gotoState = secondCheck ?  "prepareSecondID1" : "decideWhatsNext";
        idme.contState = secondCheck ?  "prepareSecondID1" : "decideWhatsNext";
        idme.repeatState = "prepareFirstDoc2";
        idme.done();
    }

    enum NFCState {
        ENABLED,
        NOT_SUPPORTED,
        NOT_ENABLED
    }

    /**
     * getDefaultAdapter returns null on devices without NFC hardware, so this reports whether the
     * hardware is present, not whether NFC is switched on.
     */
    public boolean supportsNFC() {
        NfcManager manager = (NfcManager) idme.context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        return adapter != null;
    }

    /**
     * NFC is used only when idme.mrzkeyValid is set and the device has an adapter; otherwise noNFC
     * routes on according to secondCheck.
     */
    public void tryNFC(Boolean secondCheck) {
        if (idme.mrzkeyValid && supportsNFC()) {
            useNFC();
        } else {
            noNFC(secondCheck);
        }
    }

    /**
     * Failure of the first document: there is no continue target, and a repeat goes back to
     * prepareFirstDoc2.
     */
    private void badDocument() {
        idme.gotoState = "badFirstDocument";
        idme.contState = "none";
        idme.repeatState = "prepareFirstDoc2";
        idme.done();
    }

    /**
     * Same as badDocument, but for the second document, repeating from prepareSecondDoc2.
     */
    private void badDocument2() {
        idme.gotoState = "badSecondDocument";
        idme.contState = "none";
        idme.repeatState = "prepareSecondDoc2";
        idme.done();
    }

    /**
     * Used when doChecks has no branch for the prefix; it repeats from prepareFirstDoc2 like
     * badDocument but goes to a different state.
     */
    private void unsupportedDocument() {
        idme.gotoState = "unsupportedDocument";
        idme.contState = "none";
        idme.repeatState = "prepareFirstDoc2";
        idme.done();
    }

    /**
     * A failing put is swallowed, so the entry simply lacks the key; the three overloads differ
     * only in the value type.
     */
    public void addToProtocol(String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
    }

    public void addToProtocol(String key, JSONObject value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
    }

    public void addToProtocol(String key, Boolean value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
    }

    /**
     * Writes into checkResults, which is already linked into the protocol entry; failures are
     * swallowed as in addToProtocol.
     */
    public void addToCheckResults(String key, Boolean value) {
        try {
            checkResults.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
    }


    // Sets the scan box (x0, y0)-(x1, y1) in pixels from a position and size given in cm
    // on the document, enlarged by a 10% margin on each side. The document is assumed to be
    // inset horizontally and centred vertically in the main image.

    public void applyCoors(double left, double top, double width, double height) {
        // Example card, 1000x1000 image, left=top=width=height at one third: inset=50,
        // docWidthPx=900, docHeightPx≈567.8, docTop≈216.1, scale 105.14 px/cm, box (319,386)-(678,612).
        double insetRatio = idme.isCard ? 0.05 : 0.10; // relative distance from left side of screen to the card
        // Cards use a 5% inset on each side and other documents 10%, so the document spans 90% or
        // 80% of the image width.
        double inset = idme.mainImageWidth * insetRatio;  // absolute distance
        double docWidthPx = idme.mainImageWidth * (1.0 - insetRatio * 2.0); // card width in px
        double docWidthCm = idme.isCard ? 8.56 : 12.5; // card width in cm
        double docHeightCm = idme.isCard ? 5.4 : 8.8; // card height in cm
        // Deriving the height from the width keeps the pixels per cm equal on both axes, so the
        // box keeps its shape whatever the image height.
        double docHeightPx = docWidthPx * docHeightCm / docWidthCm; // card height in px
        // Centres the document vertically; docTop is negative when the image is shorter than
        // docHeightPx.
        double docTop = (idme.mainImageHeight - docHeightPx) / 2;  // card top
        double margin = 0.1; // scan margin
        // For a passport in a 1000x1400 image: inset 100, docWidthPx 800, 64 px/cm, docTop 418.4;
        // applyCoors(10.5, 4.0, 1.0, 0.8) gives x0 = (int)(100 + 10.4*64) = 765 and y0 =
        // (int)(418.4 + 3.92*64) = 669.
        x0 = (int) (inset + (left - width * margin) * docWidthPx / docWidthCm);
        y0 = (int) (docTop + (top - margin * height) * docHeightPx / docHeightCm);
        // The far edges build on the truncated x0 and y0, and the 1.2 factor covers the margin on
        // both sides, so the example above ends at x1 = (int)(765 + 76.8) = 841 and y1 = (int)(669
        // + 61.44) = 730.
        x1 = (int) (x0 + width * 1.2 * docWidthPx / docWidthCm);
        y1 = (int) (y0 + 1.2 * height * docHeightPx / docHeightCm);
    }


    /**
     * Counts pixels with all three channels above level on each of 20 sampled rows of the box, and
     * answers true as soon as one row has more than 20 such pixels. The count restarts on each
     * row, so hits spread across rows never add up. The other find methods use the same scan with
     * a different pixel test.
     */
    public Boolean findFlashSpot(int[] image, int level) {
        for (int i = 0; i < 20; i++) {
            // Integer steps from y0 toward y1: for y0=669 and y1=730 the rows are 669, 672
            // (61*1/20 = 3) and so on up to 726, so row y1 itself is never read.
            int j = y0 + i * (y1 - y0) / 20;
            int n = 0;
            for (int k = x0; k < x1; k++) {
                // Row-major lookup using mainImageWidth, so flashImage and mainImage must both be
                // laid out at that width and cover the box.
                int index = j * idme.mainImageWidth + k;
                int mainPix = image[index];
                int red = Color.red(mainPix);
                int green = Color.green(mainPix);
                int blue = Color.blue(mainPix);
                if ((red > level) && (green > level) && (blue > level)) {
                    n++;
                }
                // Because of the early return, 21 hits in one row are enough.
                if (n > 20) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A pixel counts as red when red exceeds both green and blue by more than offset; with offset
     * 40, (200, 150, 100) counts but (200, 170, 100) does not.
     */
    public Boolean findRedArea(int image[], int offset) {
        for (int i = 0; i < 20; i++) {
            int j = y0 + i * (y1 - y0) / 20;
            int n = 0;
            for (int k = x0; k < x1; k++) {
                int index = j * idme.mainImageWidth + k;
                int mainpix = image[index];
                int red = Color.red(mainpix);
                int green = Color.green(mainpix);
                int blue = Color.blue(mainpix);
                if ((red > green + offset) && (red > blue + offset)) {
                    n++;
                }
                if (n > 20) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as findRedArea but for green, except that a row needs more than tolerance hits instead
     * of the fixed 20.
     */
    public Boolean findGreenArea(int image[], int offset, int tolerance) {
        for (int i = 0; i < 20; i++) {
            int j = y0 + i * (y1 - y0) / 20;
            int n = 0;
            for (int k = x0; k < x1; k++) {
                int index = j * idme.mainImageWidth + k;
                int mainpix = image[index];
                int red = Color.red(mainpix);
                int green = Color.green(mainpix);
                int blue = Color.blue(mainpix);
                if ((green > red + offset) && (green > blue + offset)) {
                    n++;
                }
                if (n > tolerance) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Blue must exceed both red and green by more than offset.
     */
    public Boolean findBlueArea(int image[], int offset) {
        for (int i = 0; i < 20; i++) {
            int j = y0 + i * (y1 - y0) / 20;
            int n = 0;
            for (int k = x0; k < x1; k++) {
                int index = j * idme.mainImageWidth + k;
                int mainpix = image[index];
                int red = Color.red(mainpix);
                int green = Color.green(mainpix);
                int blue = Color.blue(mainpix);
                if ((blue > red + offset) && (blue > green + offset)) {
                    n++;
                }
                if (n > 20) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts pixels where both blue and green exceed red by more than offset, however blue and
     * green compare with each other.
     */
    public Boolean findBlueGreenArea(int image[], int offset) {
        for (int i = 0; i < 20; i++) {
            int j = y0 + i * (y1 - y0) / 20;
            int n = 0;
            for (int k = x0; k < x1; k++) {
                int index = j * idme.mainImageWidth + k;
                int mainpix = image[index];
                int red = Color.red(mainpix);
                int green = Color.green(mainpix);
                int blue = Color.blue(mainpix);
                if ((blue > red + offset) && (green > red + offset)) {
                    n++;
                }
                if (n > 20) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * A pixel counts when its blue is more than offset below both red and green; there is no
     * brightness minimum, so with offset 20 a dim pixel such as (40, 40, 10) also counts.
     */
    public Boolean findYellowArea(int image[], int offset) {
        for (int i = 0; i < 20; i++) {
            int j = y0 + i * (y1 - y0) / 20;
            int n = 0;
            for (int k = x0; k < x1; k++) {
                int index = j * idme.mainImageWidth + k;
                int mainpix = image[index];
                int red = Color.red(mainpix);
                int green = Color.green(mainpix);
                int blue = Color.blue(mainpix);
                if ((blue < red - offset) && (blue < green - offset)) {
                    n++;
                }
                if (n > 20) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts pixels whose three channels are all below level, the mirror of findFlashSpot.
     */
    public Boolean findDarkArea(int image[], int level) {
        for (int i = 0; i < 20; i++) {
            int j = y0 + i * (y1 - y0) / 20;
            int n = 0;
            for (int k = x0; k < x1; k++) {
                int index = j * idme.mainImageWidth + k;
                int mainpix = image[index];
                int red = Color.red(mainpix);
                int green = Color.green(mainpix);
                int blue = Color.blue(mainpix);
                if ((red < level) && (green < level) && (blue < level)) {
                    n++;
                }
                if (n > 20) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the flash test on the middle third of the document: each argument is one third of the
     * card size (8.56 x 5.4 cm) or the passport size (12.5 x 8.8 cm), and applyCoors widens the
     * box by its margin. Returns 0 or 1 error, and writes no result key when there is no flash
     * image.
     */
    public int check1() {
        int errors = 0;

        if (idme.flashImage != null) {
            applyCoors(0.333 * (idme.isCard ? 8.56 : 12.5), 0.333 * (idme.isCard ? 5.4 : 8.8), 0.333 * (idme.isCard ? 8.56 : 12.5), 0.333 * (idme.isCard ? 5.4 : 8.8));
            Boolean flashFound = findFlashSpot(idme.flashImage, 220);
            if (!flashFound) {
                errors++;
                idme.debug("No bright flash spot found around center (14)");
                addToCheckResults("FlashCenterCheckOK", false);
            } else {
                addToCheckResults("FlashCenterCheckOK", true);
            }
        }

        // dontBlock turns any error into 0 for the caller, while the result flag is still
        // recorded.
        return idme.dontBlock ? 0 : errors;
    }

    /**
     * Same flash test as check1, called from the second-document checks.
     */
    public int check2() {
        int errors = 0;

        if (idme.flashImage != null) {
            applyCoors(0.333 * (idme.isCard ? 8.56 : 12.5), 0.333 * (idme.isCard ? 5.4 : 8.8), 0.333 * (idme.isCard ? 8.56 : 12.5), 0.333 * (idme.isCard ? 5.4 : 8.8));
            Boolean flashFound = findFlashSpot(idme.flashImage, 220);
            if (!flashFound) {
                errors++;
                idme.debug("No bright flash spot found around center (14)");
                addToCheckResults("FlashCenterCheckOK", false);
            } else {
                addToCheckResults("FlashCenterCheckOK", true);
            }
        }

        return idme.dontBlock ? 0 : errors;
    }

    public void doChecks() {
        if (idme.mrz0.startsWith("IDCHE")) {
            if (DocCheckerIDCHE.check1(this)) {
                idme.gotoState = "prepareSecondID1";
                idme.contState = "scanSecondDoc";
                idme.repeatState = "none";
                idme.done();
                return;
            }
        } else if (idme.mrz0.startsWith("PACHE")) {
            if (DocCheckerPCHE.check1(this)) {
                idme.gotoState = "decideWhatsNext";
                idme.repeatState = "none";
                idme.done();
                return;
            }
        } else if (idme.mrz0.startsWith("PMCHE")) {
            if (DocCheckerPCHE.check1(this)) {
                tryNFC(false);
                return;
            }
        } else if (idme.mrz0.startsWith("P<D<<")) {
                // With no known version, a blue-green patch in the box from (10.5, 4.0) cm decides
                // between the two versions, and the answer is kept in this object's docVersion.
                if (docVersion.equals("")) {
                    applyCoors(10.5, 4.0, 1.0, 0.8);
                    if (findBlueGreenArea(idme.mainImage, 10)) {
                        docVersion = "AO-04001";
                    } else {
                        docVersion = "AO-01007";
                    }
                }
                // AO-01007 is not routed to NFC; any other version tries NFC.
                if (docVersion.equals("AO-01007")) {
                    if (DocCheckerPD.check1(this)) {
                        idme.gotoState = "decideWhatsNext";
                        idme.repeatState = "none";
                        idme.done();
                        return;
                    }
                } else {
                    if (DocCheckerPD.check1(this)) {
                        tryNFC(false);
                        return;
                    }
                }
        } else if (idme.mrz0.startsWith("IDD<<")) {
            if (DocCheckerIDD.check1(this)) {
                idme.gotoState = "prepareSecondID1";
                idme.contState = "scanSecondDoc";
                idme.repeatState = "none";
                idme.done();
                return;
            }
        } else if (idme.mrz0.startsWith("P<FRA")) {
            if (DocCheckerPFRA.check1(this)) {
                tryNFC(false);
                return;
            }
        } else if (idme.mrz0.startsWith("P<ITA")) {
                if (DocCheckerPITA.check1(this)) {
                    tryNFC(false);
                    return;
                }
        } else if (idme.mrz0.startsWith("P<AUT")) {
                // The version here comes only from idme.docVersion: AO-02001 skips NFC, and
                // anything else, including an empty version, tries NFC.
                if (docVersion.equals("AO-02001")) {
                    if (DocCheckerPAUT.check1(this)) {
                        idme.gotoState = "decideWhatsNext";
                        idme.repeatState = "none";
                        idme.done();
                        return;
                    }
                } else {
                    if (DocCheckerPAUT.check1(this)) {
                        tryNFC(false);
                        return;
                    }
                }
        } else if (idme.mrz0.startsWith("P<PRT")) {
                if (DocCheckerPPRT.check1(this)) {
                    tryNFC(false);
                    return;
                }
        } else if (idme.mrz0.startsWith("P<NLD")) {
                if (DocCheckerPNLD.check1(this)) {
                    tryNFC(false);
                    return;
                }
        } else if (idme.mrz0.startsWith("P<GBR")) {
                // With no known version, red in the box from (6.0, 0.2) cm selects AO-05001,
                // otherwise AO-04002; both versions then run the same check and NFC attempt.
                if (docVersion.equals("")) {
                    applyCoors(6.0, 0.2, 1.5, 1.0);
                    Boolean b = findRedArea(idme.mainImage, 10);
                    docVersion = b ? "AO-05001" : "AO-04002";
                }
                if (DocCheckerPGBR.check1(this)) {
                    tryNFC(false);
                    return;
                }
        } else if (idme.mrz0.startsWith("P<TUR")) {
                if (DocCheckerPTUR.check1(this)) {
                    tryNFC(false);
                    return;
                }
        } else if (idme.mrz0.startsWith("P<IND")) {
                if (DocCheckerPIND.check1(this)) {
                    tryNFC(false);
                    return;
                }
        } else if (idme.mrz0.startsWith("ARCHE")) {
                if (DocCheckerARCHE.check1(this)) {
                    tryNFC(true);
                    return;
                }
        } else if (docVersion.equals("AO-00000") || idme.mrz0.startsWith("P")) {
                if (DocCheckerPXXX.check1(this)) {
                    tryNFC(false);
                    return;
                }
        } else if (docVersion.equals("BO-00000") || idme.mrz0.startsWith("I")) {
                if (DocCheckerIDXXX.check1(this)) {
                    tryNFC(true);
                    return;
                }
        } else {
            if (idme.mrz0.startsWith("V")) {
                idme.debug("Seems to be a visa, not a passport (33)");
            }

            unsupportedDocument();
            // Returning here keeps badDocument below from overwriting the unsupported route.
            return;
        }

        // Reached only when the selected checker returned false.
        badDocument();
    }

    public void doChecks2() {
        if (idme.mrz0.startsWith("IDCHE")) {
            if (!DocCheckerIDCHE.check2(this)) {
                badDocument2();
                return;
            }
        } else if (idme.mrz0.startsWith("IDD")) {
            if (!DocCheckerIDD.check2(this)) {
                badDocument2();
                return;
            }
        } else if (idme.mrz0.startsWith("ARCHE")) {
            if (!DocCheckerARCHE.check2(this)) {
                badDocument2();
                return;
            }
        } else if (idme.mrz0.startsWith("I")) {
            if (!DocCheckerIDXXX.check2(this)) {
                badDocument2();
                return;
            }
        } else {
            // second document is not an identity card: no state change
            return;
        }

        // Reached only after a passing check; contState is not set here.
        idme.gotoState = "secondDocOK";
        idme.repeatState = "none";
        idme.done();
    }
}
