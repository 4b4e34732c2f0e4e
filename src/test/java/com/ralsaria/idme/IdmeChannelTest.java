/*
 * Exercises the idme channel without pictures. configure takes a JSON string of translations,
 * isCard and MRZ lines, answers with paths and NFC support, and leaves the parsed MRZ fields on
 * the shared IDme instance. Plain state commands answer with a suggestedAction line and keep
 * Protocol.json empty.
 */
package com.ralsaria.idme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misavan.host.ConsoleTest;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class IdmeChannelTest extends ConsoleTest {

    @Test
    public void configureTakesTranslationsAndMrzAndAnswersThePaths() throws Exception {
        start(null);
        // The argument is one double-quoted console word whose escaped quotes become the JSON
        // object; only the first output line, the reply, is kept.
        String reply = run("idme configure \"{\\\"translations\\\": {\\\"idMe.liveliness.title\\\": \\\"SELFIE\\\"},"
                + " \\\"isCard\\\": false,"
                + " \\\"mrzLine1\\\": \\\"" + Documents.PASSPORT[0] + "\\\","
                + " \\\"mrzLine2\\\": \\\"" + Documents.PASSPORT[1] + "\\\"}\"").get(0);
        IDme idme = IDme.sharedInstance();
        // The reply after "<- success " is a JSON string literal. Wrapping it as the value of r
        // lets JSONObject unescape it, and the unescaped text is then parsed as the answer object.
        JSONObject answer = new JSONObject(new JSONObject("{\"r\":" + reply.substring("<- success ".length()) + "}").getString("r"));
        assertEquals(idme.documentsDirectory, answer.getString("docPath"));
        assertEquals("Protocol.json", answer.getString("protocol"));
        assertTrue(answer.getBoolean("canDoNFC"));
        assertEquals("SELFIE", idme.translations.get("idMe.liveliness.title"));
        // The same fields that the passport check reads from pictures, here parsed from the lines
        // given to configure.
        assertEquals("L898902C3 740812 120415 UTO UTO ERIKSSON ANNA MARIA", String.join(" ", idme.documentNumber,
                idme.birthDate, idme.expirationDate, idme.nationality, idme.issuingState, idme.names, idme.givenNames));
        assertTrue(idme.mrzkeyValid && idme.compositeCheckDigitValid);
    }

    private String configure(boolean card, String... lines) {
        // Builds the escaped object with isCard first, then mrzLine1, mrzLine2 and so on, numbered
        // from 1 in the order given; configure's output is ignored, and the parsed names come back
        // as "names/givenNames".
        StringBuilder json = new StringBuilder("{\\\"isCard\\\": " + card);
        for (int i = 0; i < lines.length; i++) {
            json.append(", \\\"mrzLine").append(i + 1).append("\\\": \\\"").append(lines[i]).append("\\\"");
        }
        run("idme configure \"" + json + "}\"");
        return IDme.sharedInstance().names + "/" + IDme.sharedInstance().givenNames;
    }

    @Test
    public void singleLetterNamePartsEndAtTheDoubleFiller() throws Exception {
        start(null);
        // Single-letter parts stay in the name: VAN<D<<ANNA<M gives names VAN D and given names
        // ANNA M, because only a double filler separates the two.
        assertEquals("VAN D/ANNA M", configure(false, "P<UTOVAN<D<<ANNA<M<<<<<<<<<<<<<<<<<<<<<<<<<<", Documents.PASSPORT[1]));
        assertEquals("LE A/ERIKA", configure(true, Documents.CARD[0], Documents.CARD[1], "LE<A<<ERIKA<<<<<<<<<<<<<<<<<<<"));
        // Even a one-letter surname and given name, D<<E, split at the double filler.
        assertEquals("D/E", configure(true, Documents.CARD[0], Documents.CARD[1], "D<<E<<<<<<<<<<<<<<<<<<<<<<<<<<"));
    }

    @Test
    public void processSuggestsTheNextStateAndKeepsTheProtocol() throws Exception {
        start(null);
        // Both commands' output comes back as one list; the unknown state only adds a debugInfo
        // line, and the suggestion stays prepareFirstPass1 with repeat start.
        assertEquals(Arrays.asList(
                "<- success true",
                "-> idme suggestedAction {\"suggestedAction\":\"prepareFirstPass1\",\"continue\":\"prepareFirstPass1\",\"repeat\":\"start\",\"imagePath\":\"\",\"lastResult\":\"\"}",
                "-> idme debugInfo \"*** Unhandled state noSuchState\"",
                "<- success true",
                "-> idme suggestedAction {\"suggestedAction\":\"prepareFirstPass1\",\"continue\":\"prepareFirstPass1\",\"repeat\":\"start\",\"imagePath\":\"\",\"lastResult\":\"\"}"),
                run("idme selectPass", "idme noSuchState"));
        assertEquals(Arrays.asList(
                "<- success true",
                "-> idme suggestedAction {\"suggestedAction\":\"prepareCompassPortrait1\",\"continue\":\"prepareCompassPortrait1\",\"repeat\":\"none\",\"imagePath\":\"\",\"lastResult\":\"\"}"),
                run("idme decideWhatsNext"));
        File protocol = new File(IDme.sharedInstance().documentsDirectory, "Protocol.json");
        assertTrue(protocol.exists());
        // These steps create Protocol.json but store no step in it.
        assertEquals("{}", new String(Files.readAllBytes(protocol.toPath())));
    }
}
