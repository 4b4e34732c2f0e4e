/*
 * Tests the scanNFC step with a chip read passed as JSON through the nfc console command. chip()
 * writes a face JPEG and returns that command, with data matching the PASSPORT MRZ. The tests
 * configure the MRZ (or leave it out), start scanNFC and then feed the read. They check the
 * suggestedAction, the scanNFC entry of Protocol.json and the stored face files, and also what
 * happens when NFC is off.
 */
package com.ralsaria.idme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.misavan.host.ConsoleTest;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class NfcTest extends ConsoleTest {
    /**
     * Configures only the two MRZ lines, without isCard; scanNFC needs them, as
     * withoutAnMrzTheReadFails shows.
     */
    private static final String CONFIGURE = "idme configure \"{\\\"mrzLine1\\\": \\\"" + Documents.PASSPORT[0]
            + "\\\", \\\"mrzLine2\\\": \\\"" + Documents.PASSPORT[1] + "\\\"}\"";

    private static String chip() throws Exception {
        // A flat skin-coloured 240 × 320 picture; its width later shows that the stored face came
        // from this file.
        Bitmap face = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(200, 160, 130));
        File file = File.createTempFile("face", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            face.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The values match the PASSPORT MRZ, and secondaryIdentifier keeps the < filler between
        // ANNA and MARIA.
        return "nfc {\"documentNumber\":\"L898902C3\",\"dateOfBirth\":\"740812\",\"dateOfExpiry\":\"120415\","
                + "\"issuingState\":\"UTO\",\"nationality\":\"UTO\",\"primaryIdentifier\":\"ERIKSSON\","
                + "\"secondaryIdentifier\":\"ANNA<MARIA\",\"gender\":\"F\",\"face\":\"" + file.getPath() + "\"}";
    }

    @Test
    public void scanNfcReadsThePassportChip() throws Exception {
        start(null);
        // configure comes before scanNFC, and the chip read only after scanNFC has started.
        List<String> out = run(CONFIGURE, "idme scanNFC", chip());

        assertTrue(out.get(out.size() - 1).startsWith("-> idme suggestedAction {\"suggestedAction\":\"decideWhatsNext\","));
        File dir = new File(IDme.sharedInstance().documentsDirectory);
        JSONObject read = new JSONObject(new String(Files.readAllBytes(new File(dir, "Protocol.json").toPath())))
                .getJSONObject("scanNFC");
        // The filler in ANNA<MARIA becomes a space, and primaryIdentifier is stored as names.
        assertEquals("ANNA MARIA ERIKSSON F UTO UTO L898902C3 740812 120415", String.join(" ", read.getString("givenNames"),
                read.getString("names"), read.getString("gender"), read.getString("issuingState"), read.getString("nationality"),
                read.getString("docNumber"), read.getString("dateOfBirth"), read.getString("dateOfExpiry")));
        // The MRZ lines rebuilt from the read equal the printed ones, check digits included.
        assertEquals(Arrays.asList(Documents.PASSPORT), Arrays.asList(read.getString("mrzLine1"), read.getString("mrzLine2")));
        // Only the first two characters of SOD are checked.
        assertTrue(read.getString("SOD").startsWith("77"));
        assertEquals(new File(dir, "PassportImage.jpg").getPath(), read.getJSONArray("images").getJSONObject(0).getString("imagePath"));
        byte[] jpeg = Files.readAllBytes(new File(dir, "PassportImage.jpg").toPath());
        // PassportImage.base64 holds the same JPEG bytes as Base64 without line breaks.
        assertArrayEquals(jpeg, Base64.decode(Files.readAllBytes(new File(dir, "PassportImage.base64").toPath()), Base64.NO_WRAP));
        assertEquals(240, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void withoutAnMrzTheReadFails() throws Exception {
        start(null);
        // Without configure no MRZ is known; scanNFC runs on its own so that out holds only the
        // lines that follow the chip read.
        run("idme scanNFC");
        List<String> out = run(chip());

        assertEquals(Arrays.asList("-> idme debugInfo \"MRZ-Infos null or empty\"",
                "-> idme suggestedAction {\"suggestedAction\":\"failedNFC\",\"continue\":\"decideWhatsNext\",\"repeat\":\"prepareNFC\",\"imagePath\":\"\",\"lastResult\":\"\"}"),
                out);
    }

    @Test
    public void withNfcOffTheDialogOpensTheNfcSettings() throws Exception {
        start(null);
        // With NFC switched off, scanNFC shows a dialog and press confirms it, which starts the
        // NFC settings activity.
        List<String> out = run("nfc off", "idme scanNFC", "press");

        assertEquals("dialog NFC ist unterstützt, aber nicht aktiviert. Bitte aktivieren Sie NFC in den Settings und kommen Sie hierher zurück.",
                out.get(out.size() - 2));
        assertEquals("started android.settings.NFC_SETTINGS null null", out.get(out.size() - 1));
    }
}
