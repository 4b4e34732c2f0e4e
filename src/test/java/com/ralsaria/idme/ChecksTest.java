/*
 * Runs the idme document checks end to end through console commands. Each test writes synthetic
 * camera pictures with Documents and passes them to the camera through scan(), which also runs a
 * scan step. It then issues the matching check step and asserts two things: the suggestedAction
 * that starts the last output line, and the fields the check stored under its own step name in
 * Protocol.json. In every test a check command follows a scan, and protocol() is read only after
 * the check it looks up has run.
 */
package com.ralsaria.idme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.misavan.host.ConsoleTest;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

public class ChecksTest extends ConsoleTest {

    /**
     * The final line of a run's output, where each check reports its suggestedAction; an empty
     * list makes get(-1) throw IndexOutOfBoundsException.
     */
    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    private static JSONObject protocol(String step) throws Exception {
        // Protocol.json in the shared instance's documents directory holds one JSON object per
        // step name; getJSONObject throws JSONException when the step stored nothing, which fails
        // the test.
        File file = new File(IDme.sharedInstance().documentsDirectory, "Protocol.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject(step);
    }

    private List<String> scan(String select, String step, String picture, String flashPicture) {
        // In one run this sets the plain and the flash picture for the camera, selects the
        // document type, starts the scan step, puts the whole 9.81 of gravity on the z axis and
        // waits; every caller ignores the returned lines.
        return run("camera " + picture + " " + flashPicture, "idme " + select, "idme " + step, "accel 0 0 9.81", "wait 6");
    }

    /** The icon and text marks DocCheckerIDD looks for on the MRZ side. */
    private static final Documents.Page GERMAN_MRZ_SIDE = (page, at) -> {
        // Arguments are left, top, width and height in centimetres on the card. Geometry maps them
        // to pixels, so the green mark's left edge at 7.2 cm lands at 105 + 7.2 × 1890 / 8.56 ≈
        // 1695 px.
        at.fill(page, Color.rgb(40, 170, 60), 7.2, 2.2, 0.4, 0.6);
        at.fill(page, Color.rgb(40, 60, 190), 7.7, 2.2, 0.6, 0.6);
        at.fill(page, Color.rgb(20, 20, 20), 4.0, 0.5, 2.0, 0.3);
    };

    @Test
    public void aPassportsMrzIsReadAndLeadsToNfc() throws Exception {
        start(null);
        // Both pictures carry the same untilted MRZ; the second adds the white flash disc that
        // Documents.picture paints in the middle.
        scan("selectPass", "scanFirstDoc", Documents.picture(false, false, Documents.mrz(Documents.PASSPORT, 0)),
                Documents.picture(false, true, Documents.mrz(Documents.PASSPORT, 0)));
        List<String> out = run("idme checkFirstDoc");

        // Only the prefix is compared, so the continue, repeat, imagePath and lastResult fields
        // stay unchecked; the line itself is the failure message, which shows what was suggested
        // instead.
        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"prepareNFC\","));
        JSONObject check = protocol("checkFirstDoc");
        assertEquals(Documents.PASSPORT[0], check.getString("mrzLine1"));
        assertEquals(Documents.PASSPORT[1], check.getString("mrzLine2"));
        // Every value comes from the MRZ. The second MRZ line gives L898902C3, then after its
        // check digit 6 the nationality UTO, birth date 740812 and, after sex F, expiry 120415.
        // The first line gives issuing state UTO, and ERIKSSON<<ANNA<MARIA splits at the double
        // filler into names and given names, with the single filler turned into a space.
        assertEquals("L898902C3 740812 120415 UTO UTO ERIKSSON ANNA MARIA",
                String.join(" ", check.getString("docNumber"), check.getString("dateOfBirth"), check.getString("dateOfExpiry"),
                        check.getString("nationality"), check.getString("issuingState"), check.getString("names"),
                        check.getString("givenNames")));
        assertTrue(check.getBoolean("mrzkeyValid") && check.getBoolean("compositeCheckDigitValid"));
    }

    @Test
    public void anIdCardNeedsItsSecondSideAndChecksIt() throws Exception {
        start(null);
        scan("selectCard", "scanFirstDoc", Documents.picture(true, false, Documents.mrz(Documents.CARD, 0), GERMAN_MRZ_SIDE),
                Documents.picture(true, true, Documents.mrz(Documents.CARD, 0), GERMAN_MRZ_SIDE));
        List<String> out = run("idme checkFirstDoc");
        // An ID card is not finished after its MRZ side, so the check asks for the second side
        // with prepareSecondID1 instead of prepareNFC.
        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"prepareSecondID1\","));
        JSONObject check = protocol("checkFirstDoc");
        assertEquals(Documents.CARD[2], check.getString("mrzLine3"));
        // The document number T22000129 follows IDD<< in the card's first MRZ line, ahead of its
        // check digit 3, and the third line MUSTERMANN<<ERIKA gives the names.
        assertEquals("T22000129 MUSTERMANN ERIKA", check.getString("docNumber") + " " + check.getString("names")
                + " " + check.getString("givenNames"));

        // The portrait side has no MRZ, only a dark bar near the top and a reddish block, both
        // placed in card centimetres over the photo block that every picture gets.
        Documents.Page portraitSide = (page, at) -> {
            at.fill(page, Color.rgb(20, 20, 20), 6.2, 0.4, 1.6, 0.3);
            at.fill(page, Color.rgb(200, 120, 120), 5.9, 1.2, 1.0, 0.8);
        };
        scan("prepareSecondID1", "scanSecondDoc", Documents.picture(true, false, portraitSide),
                Documents.picture(true, true, portraitSide));
        out = run("idme checkSecondDoc");
        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"secondDocOK\","));

        // The same step with pictures that lack the portrait-side marks, so the second side is
        // refused.
        scan("prepareSecondID1", "scanSecondDoc", Documents.picture(true, false), Documents.picture(true, true));
        out = run("idme checkSecondDoc");
        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"badSecondDocument\","));
    }

    @Test
    public void badPicturesOfTheMrzAreRefused() throws Exception {
        start(null);
        // Pictures holding only the page and its photo block carry no MRZ at all.
        scan("selectPass", "scanFirstDoc", Documents.picture(false, false), Documents.picture(false, true));
        List<String> out = run("idme checkFirstDoc");
        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"failedMRZ\","));

        // The same passport MRZ, turned by 4 degrees, is refused for its rotation rather than
        // read.
        scan("selectPass", "scanFirstDoc", Documents.picture(false, false, Documents.mrz(Documents.PASSPORT, 4)),
                Documents.picture(false, true, Documents.mrz(Documents.PASSPORT, 4)));
        out = run("idme checkFirstDoc");
        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"badRotationFirst\","));

        // A white page with a dark block: the margin strips of the MRZ band are one even white.
        Bitmap blank = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.rgb(20, 20, 20));
        new Canvas(blank).drawRect(100, 100, 700, 500, ink);
        File file = File.createTempFile("blank", ".jpg");
        try (FileOutputStream jpeg = new FileOutputStream(file)) {
            blank.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        }
        // The 800×600 picture is neither framed nor turned like Documents.picture, and one file
        // serves as both the plain and the flash picture.
        scan("selectPass", "scanFirstDoc", file.getPath(), file.getPath());
        out = run("idme checkFirstDoc");
        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"failedMRZ\","));
    }

    @Test
    public void aWrongCheckDigitMakesTheKeyInvalid() throws Exception {
        start(null);
        // Changes the document number's check digit from 6 to 5, so the number no longer matches
        // its digit while all other characters stay as before.
        String[] wrong = {Documents.PASSPORT[0], Documents.PASSPORT[1].replace("C36UTO", "C35UTO")};
        scan("selectPass", "scanFirstDoc", Documents.picture(false, false, Documents.mrz(wrong, 0)),
                Documents.picture(false, true, Documents.mrz(wrong, 0)));
        List<String> out = run("idme checkFirstDoc");

        // A wrong digit does not end the check at failedMRZ: the lines are still read and stored,
        // but the flow goes to decideWhatsNext instead of prepareNFC.
        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"decideWhatsNext\","));
        // The stored line is the altered one, which shows the check read the wrong digit as
        // printed.
        assertEquals(wrong[1], protocol("checkFirstDoc").getString("mrzLine2"));
        assertFalse(protocol("checkFirstDoc").getBoolean("mrzkeyValid"));
    }
}
