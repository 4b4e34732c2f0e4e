/*
 * Runs a document-identification flow as one shared state machine. A caller passes a state name to
 * process, which sets three suggested next states (go to, continue and repeat), may start a camera
 * or NFC reader activity or run checks, and then calls done. done reports those states and the
 * current step's protocol entry to the callback on the main thread. configure parses a JSON string
 * to merge translations, flags and optional MRZ lines, and returns the storage path and NFC
 * support. A JSON protocol keyed by state name collects per-step data and debug text and is
 * written to Protocol.json after each reported step.
 */
package com.ralsaria.idme;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the flow state, extracted document fields and image buffers; it passes
 * itself as this to MRZReader, MRZScanner and DocChecker.
 */
public class IDme {

    final String TAG = "IDme";

    final int REQUEST_CODE_CAMERA_SCAN = 100;

    /**
     * Intent extra keys for Camera1Activity: the document type extra carries 0 for a card and 1
     * for a passport, and the step name extra carries the state that started the camera.
     */
    static final String DOCUMENT_TYPE_EXTRA_NAME = "com.ralsaria.idmex.documenttype";
    static final String STEP_NAME_EXTRA_NAME = "com.ralsaria.idmex.stepname";

    /**
     * Set only by the two-argument sharedInstance and never reset here.
     */
    private static IDme instance = null;

    /**
     * Absolute path of the app's internal files directory, or of its external files directory in
     * debug mode; clearAllFiles empties it and Protocol.json is written there.
     */
    public String documentsDirectory;

    /**
     * Last state passed to process; done and debug use it as the key of the protocol entry they
     * read.
     */
    String currentState = "none";

    /**
     * Suggested next states that done reports; "none" means no suggestion for that choice.
     */
    String gotoState = "none";
    String contState = "none";
    String repeatState = "none";

    /**
     * MRZ lines and version from configure; "start" sets all four to null, so a later
     * checkFirstDoc reads the MRZ from the scan.
     */
    String mrz0 = null;
    String mrz1 = null;
    String mrz2 = null;
    String docVersion = null;
    public boolean mrzkeyValid;

    Boolean compositeCheckDigitValid;

    /**
     * documentNumber, expirationDate and birthDate are passed as extras to PassportReaderActivity
     * in scanNFC, and they are empty strings until something sets them.
     */
    public String birthDate = "";
    public String expirationDate = "";
    public String documentNumber = "";
    public String issuingState = "";
    public String nationality = "";
    public String names = "";
    public String givenNames = "";

    /**
     * Pixel buffers and size of the captured images; scanSecondDoc and doCompassPortrait set them
     * to null and 0 before they start the camera.
     */
    public int mainImageWidth, mainImageHeight;
    public int[] mainImage, flashImage;

    Context context;

    /**
     * Reset to empty on every process call; done turns a non-empty value into a full path under
     * documentsDirectory.
     */
    String lastImageName = "";

    /**
     * True for an ID card and false for a passport; selectCard, selectPass or configure set it,
     * and it picks the camera document type and the MRZScanner type.
     */
    public boolean isCard = true;

    /**
     * Only configure sets this, and it then calls setupDirectory again so storage moves to the
     * external files directory.
     */
    public boolean debugMode = false;
    boolean dontBlock = false;

    String portraitMode = "all";

    IDmeCallback callback;

    /**
     * Maps each state name to a JSONObject of step data; clearAllFiles replaces it with an empty
     * object.
     */
    JSONObject protocl = new JSONObject();
    /**
     * UI texts keyed by identifier; the constructor fills in defaults and configure may replace or
     * add keys.
     */
    public Map<String, String> translations = new HashMap<String, String>();

    public boolean scanSecondPagePassport = false;

    /**
     * Bound to the main looper, so callback.suggestedAction runs on the UI thread whichever thread
     * called process.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Translations come first, then the directory; debugMode is still false here, so storage
     * starts in the internal files directory.
     */
    private IDme(IDmeCallback delegate, Context c) {
        callback = delegate;
        context = c;
        setupDefaultTranslations();
        setupDirectory();
    }

    /**
     * Deletes each entry directly under the documents directory and resets the protocol, so
     * entries from an earlier run are neither reported nor saved; it does nothing when the path is
     * null or empty.
     */
    private void clearAllFiles() {
        if (documentsDirectory != null && !documentsDirectory.equals("")) {
            File dir = new File(documentsDirectory);
            int count = 0;
            for (File file : dir.listFiles()) {
                file.delete();
                count++;
            }
            protocl = new JSONObject();
            String s = "Deleted " + count + " files";
        }
    }

    /**
     * Overwrites Protocol.json with the whole serialized protocol; IO errors only print a stack
     * trace, so a failed write does not stop done from posting the callback.
     */
    private void saveProtocoll() {
        File file = new File(documentsDirectory, "Protocol.json");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Try-with-resources closes the writer, which flushes the buffered text to the file.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file.getAbsoluteFile()))) {
            bw.write(protocl.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * German default texts under fixed keys; a "translations" object passed to configure can
     * override any of them.
     */
    private void setupDefaultTranslations() {

        translations.put("idMe.NFC.instructions.placeDevice", "Bitte das Gerät ans Dokument halten, um die Daten mit NFC auszulesen.");
        translations.put("idMe.NFC.instructions.multipleTags", "Mehr als ein Tag gefunden, bitte nur einen präsentieren.");
        translations.put("idMe.NFC.instructions.tryAgain", "Sorry, das hat nicht funktioniert, bitte nochmals versuchen.");
        translations.put("idMe.NFC.instructions.readError", "Beim Lesen ist ein Fehler aufgetreten. Bitte nochmals versuchen.");
        translations.put("idMe.NFC.state.authentification", "Authentifizieren...");
        translations.put("idMe.NFC.state.reading", "Daten werden gelesen...");
        translations.put("idMe.NFC.state.enableDialogText", "NFC ist unterstützt, aber nicht aktiviert. Bitte aktivieren Sie NFC in den Settings und kommen Sie hierher zurück.");
        translations.put("idMe.NFC.state.goToSettings", "Einstellungen öffnen");
        translations.put("idMe.NFC.state.invalidTag", "Dieser NFC-Tag ist nicht unterstützt oder ungültig");


        translations.put("idMe.scanFirstDoc.cardback.title", "KARTEN-RÜCKSEITE AUFNEHMEN");
        translations.put("idMe.scanFirstDoc.cardfront.title", "BILD-SEITE AUFNEHMEN");
        translations.put("idMe.scanFirstDoc.passport.title", "PASS AUFNEHMEN");
        translations.put("idMe.scanFirstDoc.passport.explanation", "Pass-Seite genau in den Rahmen einpassen und auf die Blitz-Aufnahme warten.");

        translations.put("idMe.scanFirstDoc.cardback.explanation", "Karte genau in den Rahmen einpassen und auf die Blitz-Aufnahme warten.");
        translations.put("idMe.scanFirstDoc.cardfront.explanation", "Karte genau in den Rahmen einpassen und auf die Blitz-Aufnahme warten.");

        translations.put("idMe.location.missing.explanation", "Location Permissions Required. Please enable location permissions in settings.");

        translations.put("idMe.liveliness.title", "3D SELFIE");
        translations.put("idMe.liveliness.explanation1", "Bitte halten Sie die Kamera so, dass Ihr Gesicht den Rahmen ausfüllt.");
        translations.put("idMe.liveliness.explanation2", "Bewegen Sie Ihr Gerät nun zur Seite, ohne den Kopf mit zu drehen.");
        translations.put("idMe.liveliness.explanation3", "Bewegen Sie Ihr Gerät nun zur anderen Seite");

        translations.put("idMe.scanSecondDoc.passport.title", "PASS UNTERSCHRIFTSEITE");
        translations.put("idMe.scanSecondDoc.passport.explanation", "Pass-Seite genau in den Rahmen einpassen und auf die Blitz-Aufnahme warten.");

    }


    /**
     * Called from the constructor and again when configure turns on debug, so the docPath that
     * configure returns matches the flag.
     */
    private void setupDirectory() {
        File root = debugMode ? context.getExternalFilesDir(null) : context.getFilesDir();
        documentsDirectory = root.getAbsolutePath();
    }


    /**
     * Throws an Error instead of creating the instance, because creating it needs a callback and a
     * context; call the two-argument form first.
     */
    public static IDme sharedInstance() {
        if (instance == null) {
            throw new Error("Cant create IDme-instance without parameters");
        }

        return instance;
    }

    /**
     * Later calls return the existing instance and ignore the delegate and context they are given.
     */
    public static IDme sharedInstance(IDmeCallback delegate, Context context) {
        if (instance == null) {
            instance = new IDme(delegate, context);
        }
        return instance;
    }

    /**
     * Stores a new empty object under name, replacing any entry with that name, and returns it so
     * the caller can fill it in place; returns null if the put throws JSONException.
     */
    public JSONObject addObjectToProtocol(String name) {

        JSONObject obj = null;
        try {
            obj = new JSONObject();
            protocl.put(name, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }


    /**
     * Each key is read in its own try, so a missing or wrongly typed key leaves only that field
     * unchanged. If the whole string is not valid JSON, a stack trace is printed and the status
     * string is still returned.
     */
    public String configure(String properties) {
        try {
            JSONObject cfg = new JSONObject(properties);
            boolean mrzGiven = false;


            try {
                // Only keys that are given replace defaults; all other default texts stay.
                JSONObject translationsJSON = cfg.getJSONObject("translations");
                Iterator<?> keys = translationsJSON.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = translationsJSON.getString(key);
                    translations.put(key, value);
                }
            } catch (JSONException e) {
                // not found
                String s = "Configure: " + e.getMessage();
            }

            try {
                // A false value leaves debugMode as it was, so once debug is on, configure cannot
                // turn it off.
                if (cfg.getBoolean("debug")) {
                    debugMode = true;
                    setupDirectory();
                }
            } catch (JSONException e) {
                // not found
            }

            try {
                if (cfg.getBoolean("dontBlock")) {
                    dontBlock = true;
                }
            } catch (JSONException e) {
                // not found
            }

            try {
                isCard = cfg.getBoolean("isCard");
            } catch (JSONException e) {
                // not found
            }

            try {
               mrz0 = cfg.getString("mrzLine1");
               mrzGiven = true;
            } catch (JSONException e) {
                // not found
            }

            try {
                mrz1 = cfg.getString("mrzLine2");
            } catch (JSONException e) {
                // not found
            }

            try {
                mrz2 = cfg.getString("mrzLine3");
            } catch (JSONException e) {
                // not found
            }

            try {
                docVersion = cfg.getString("docVersion");
            } catch (JSONException e) {
                // not found
            }

            try {
                portraitMode = cfg.getString("portraitMode");
            } catch (JSONException e) {
                // not found
            }

            // Runs after isCard has been read above, so the reader uses the configured document
            // type; mrz1 and mrz2 may be null or hold values from an earlier call.
            if (mrzGiven) {
                new MRZReader(this, isCard).read(mrz0, mrz1, mrz2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Builds the reply by string concatenation: docPath holds the documents directory,
        // protocol holds the file name, and canDoNFC holds a bare true or false from DocChecker.
        return "{\"docPath\": \"" + documentsDirectory + "\",  \"protocol\": \"Protocol.json\", \"canDoNFC\": " + (new DocChecker(this).supportsNFC() ? "true" : "false" ) + "}";
    }


    /**
     * Sends the message to the callback and appends it to the "Debug" field of the current state's
     * protocol entry. For example, a stored "a" and a new "b" become "a \nb". With no entry for
     * the current state, only the callback gets the message.
     */
    public void debug(String s) {
        callback.debugInfo(s);

        try {
            JSONObject protocl2 = protocl.getJSONObject(currentState);
            String prevMsg = null;
            try {
                prevMsg = protocl2.getString("Debug");
            } catch (JSONException e) {
                // not found
            }
            s = prevMsg != null ? prevMsg + " \n" + s : s;
            protocl2.put("Debug", s);
        } catch (JSONException e) {
            // not found
        }
    }


    /**
     * The callback JSON is {currentState: entry}, serialized before suggestedAction is added, so
     * only the saved Protocol.json holds suggestedAction. Without an entry for the current state,
     * the callback gets an empty string and no suggestion is stored. The whole protocol is saved
     * either way.
     */
    public void done() {


        // For example, lastImageName "a.jpg" gives documentsDirectory + separator + "a.jpg"; an
        // empty name gives an empty path.
        String imagePath = lastImageName.equals("") ? "" : documentsDirectory + File.separator + lastImageName;

        String jsonString = "";
        if (protocl.has(currentState)) {
            try {
                JSONObject currentProt = protocl.getJSONObject(currentState);
                jsonString = new JSONObject().put(currentState, currentProt).toString();
            } catch (JSONException e) {
                String s = "JSONException ... Protocol does not have key: " + currentState;
            }
            try {
                protocl.getJSONObject(currentState).put("suggestedAction", gotoState);
            } catch (JSONException e) {
            }
        }
        saveProtocoll();

        final String finalLi = imagePath;

        final String finalJsonString = jsonString;
        // The states are taken now, so a process() call before the Runnable runs does not change
        // what the callback receives.
        final String finalGoto = gotoState, finalCont = contState, finalRepeat = repeatState;
        // Posted rather than called directly, so the callback runs on the main looper after
        // process returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.suggestedAction(finalGoto, finalCont, finalRepeat, finalLi, finalJsonString);
            }
        });


    }


    /**
     * Formats the current time in UTC as year-month-day, then T and hour:minute:second, then a
     * literal Z; a new formatter is made on each call, so callers share no SimpleDateFormat.
     */
    public String getTimeString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        df.setTimeZone(tz);
        Calendar cal = Calendar.getInstance(tz);

        String nowAsISO = df.format(cal.getTime());

        return nowAsISO;


    }


    /**
     * Records the state, clears lastImageName and sets the next states. Cases that start an
     * activity (scanFirstDoc, scanNFC, scanSecondDoc, doCompassPortrait), and checkFirstDoc when
     * the MRZ scan returns empty, return without done. All other cases, including unknown states,
     * end in done. An unknown state only logs through debug, so done repeats the previous
     * suggestions.
     */
    public void process(String state) {
        currentState = state;

        lastImageName = "";

        String msg = "IDme called with state " + state;

        switch (state) {
            // Starts a new run: it clears the MRZ data, the stored files and the protocol, and
            // offers no repeat.
            case "start":                   gotoState = "prepareFirstDoc1"; docVersion = null; mrz0 = null; mrz1 = null; mrz2 = null; clearAllFiles(); contState = gotoState; repeatState = "none"; break;
            case "prepareFirstDoc1":        gotoState = "prepareFirstDoc2"; contState = gotoState; repeatState = "start"; break;
            case "prepareFirstDoc2":        gotoState = "prepareFirstDoc3"; contState = "none"; repeatState = "none"; break;

            // selectCard and selectPass set isCard first, then lead through two preparation steps
            // to scanFirstDoc.
            case "selectCard":              isCard = true;  gotoState = "prepareFirstID1"; contState = gotoState; repeatState = "start"; break;
            case "prepareFirstID1":         gotoState = "prepareFirstID2"; contState = gotoState; repeatState = "start"; break;
            case "prepareFirstID2":         gotoState = "scanFirstDoc"; contState = gotoState; repeatState = "start"; break;

            case "selectPass":              isCard = false; gotoState = "prepareFirstPass1"; contState = gotoState; repeatState = "start"; break;
            case "prepareFirstPass1":       gotoState = "prepareFirstPass2"; contState = gotoState; repeatState = "start"; break;
            case "prepareFirstPass2":       gotoState = "scanFirstDoc"; contState = gotoState; repeatState = "start"; break;


            // The next states are set before the camera starts; no done is called here, so no
            // suggestion is posted from this case.
            case "scanFirstDoc":
                gotoState = "checkFirstDoc";
                contState = "none";
                repeatState = "none";

                Intent intent = new Intent(context, Camera1Activity.class);
                int dt = isCard ? 0 : 1;
                intent.putExtra(DOCUMENT_TYPE_EXTRA_NAME, dt);
                intent.putExtra(STEP_NAME_EXTRA_NAME, "scanFirstDoc");
                context.startActivity(intent);
                return;

            // This case sets no next states itself; done reports whatever gotoState, contState and
            // repeatState hold after the checks.
            case "checkFirstDoc":

                // without a configured docVersion the MRZ is read from the scanned image

                if (docVersion == null || mrz1 == null) {
                    // The MRZ is scanned only when no docVersion is configured. For example,
                    // configure with docVersion and mrzLine1 but no mrzLine2 makes the outer test
                    // true and the inner test false, so the checks run on the configured lines.
                    if (docVersion == null) {
                        String version = new MRZScanner(this, isCard ? MRZScanner.DocumentType.ID : MRZScanner.DocumentType.PASSPORT).readMRZ(documentsDirectory);
                        // An empty version means the scan gave no result; process returns without
                        // done or the checks.
                        if (version.equals("")) {
                            // callback has already been called by scanner, so nothing to do
                            return;
                        }
                    }
                }

                new DocChecker(this).doChecks();

                break;

            // The next step depends on scanSecondPagePassport, and repeat always returns to
            // scanNFC; the reader activity gets the document number and both dates as extras.
            case "scanNFC":
                if (scanSecondPagePassport) {
                    gotoState = "prepareSecondID1";
                } else {
                    gotoState = "decideWhatsNext";
                }
                contState = gotoState;
                repeatState = "scanNFC";
                Intent i = new Intent(context, PassportReaderActivity.class);
                i.putExtra("passportNumber",  documentNumber);
                i.putExtra("expirationDate", expirationDate);
                i.putExtra("birthDate", birthDate);
                context.startActivity(i);

                return;
            case "prepareNFC":
                gotoState = "scanNFC";
                contState = gotoState;
                repeatState = "none";
                break;

            case "prepareSecondID1":        gotoState = "scanSecondDoc"; contState = gotoState; repeatState = "prepareSecondID1"; break;

            // Clears the earlier capture's pixels and size before the second scan, so no data from
            // the first document is left in them.
            case "scanSecondDoc":
                mainImage = null;
                mainImageHeight = 0;
                mainImageWidth = 0;
                flashImage = null;

                gotoState = "checkSecondDoc";
                // Continue skips the check and goes straight to decideWhatsNext, while goto runs
                // checkSecondDoc.
                contState = "decideWhatsNext";
                repeatState = "prepareSecondID1";

                intent = new Intent(context, Camera1Activity.class);
                dt = isCard ? 0 : 1;
                intent.putExtra(DOCUMENT_TYPE_EXTRA_NAME, dt);
                intent.putExtra(STEP_NAME_EXTRA_NAME, "scanSecondDoc");
                context.startActivity(intent);
                return;

            // The states are set before doChecks2 runs; done reports the values present after it
            // returns.
            case "checkSecondDoc":

                gotoState = "decideWhatsNext";
                contState = gotoState;
                repeatState = "scanSecondDoc";
                new DocChecker(this).doChecks2();
                break;

            // The protocol is reset before done runs, so no entry exists for "done": the callback
            // gets an empty JSON string and Protocol.json is saved as an empty object.
            case "done":
                gotoState = "start";
                contState = gotoState;
                repeatState = "none";
                clearAllFiles();

                break;


            // Compass chain goes 1 to 2 to 3 to 4 to doCompassPortrait, and repeat always goes
            // back to step 1.
            case "prepareCompassPortrait1":     gotoState = "prepareCompassPortrait2"; contState = gotoState; repeatState = "prepareCompassPortrait1"; break;
            case "prepareCompassPortrait2":     gotoState = "prepareCompassPortrait3";  contState = gotoState; repeatState = "prepareCompassPortrait1"; break;
            case "prepareCompassPortrait3":     gotoState = "prepareCompassPortrait4";  contState = gotoState; repeatState = "prepareCompassPortrait1"; break;
            case "prepareCompassPortrait4":     gotoState = "doCompassPortrait";  contState = gotoState; repeatState = "prepareCompassPortrait1"; break;
            // Starts the camera with only the step name and no document type extra.
            case "doCompassPortrait":
                gotoState = "checkCompassPortrait";
                contState = gotoState;
                repeatState = "prepareCompassPortrait1";
                mainImage = null;
                mainImageHeight = 0;
                mainImageWidth = 0;
                flashImage = null;

                intent = new Intent(context, Camera1Activity.class);
                intent.putExtra(STEP_NAME_EXTRA_NAME, "doCompassPortrait");
                context.startActivity(intent);
                return;

            case "checkCompassPortrait":        gotoState = "showOutro";  contState = gotoState; repeatState = "prepareCompassPortrait1";break;

            // Corners chain goes 1 to 5 to doCornersPortrait, and repeat always goes back to step
            // 1.
            case "prepareCornersPortrait1":     gotoState = "prepareCornersPortrait2";  contState = gotoState; repeatState = "prepareCornersPortrait1"; break;
            case "prepareCornersPortrait2":     gotoState = "prepareCornersPortrait3";  contState = gotoState; repeatState = "prepareCornersPortrait1"; break;
            case "prepareCornersPortrait3":     gotoState = "prepareCornersPortrait4";  contState = gotoState; repeatState = "prepareCornersPortrait1"; break;
            case "prepareCornersPortrait4":     gotoState = "prepareCornersPortrait5";  contState = gotoState; repeatState = "prepareCornersPortrait1"; break;
            case "prepareCornersPortrait5":     gotoState = "doCornersPortrait";  contState = gotoState; repeatState = "prepareCornersPortrait1"; break;
            case "doCornersPortrait":           gotoState = "checkCornersPortrait";  contState = gotoState; repeatState = "prepareCornersPortrait1"; gotoState = "prepareCompassPortrait1"; contState = gotoState; break;
            case "checkCornersPortrait":        gotoState = "prepareCompassPortrait1";  contState = gotoState; repeatState = "prepareCornersPortrait1";break;

            // Cover chain goes 1 to 5 to doCoverPortrait, and repeat always goes back to step 1.
            case "prepareCoverPortrait1":       gotoState = "prepareCoverPortrait2";  contState = gotoState; repeatState = "prepareCoverPortrait1"; break;
            case "prepareCoverPortrait2":       gotoState = "prepareCoverPortrait3";  contState = gotoState; repeatState = "prepareCoverPortrait1"; break;
            case "prepareCoverPortrait3":       gotoState = "prepareCoverPortrait4";  contState = gotoState; repeatState = "prepareCoverPortrait1"; break;
            case "prepareCoverPortrait4":       gotoState = "prepareCoverPortrait5";  contState = gotoState; repeatState = "prepareCoverPortrait1"; break;
            case "prepareCoverPortrait5":       gotoState = "doCoverPortrait";  contState = gotoState; repeatState = "prepareCoverPortrait1"; break;
            case "doCoverPortrait":             gotoState = "checkCoverPortrait";  contState = gotoState; repeatState = "prepareCoverPortrait1";
            case "checkCoverPortrait":          gotoState = "prepareCompassPortrait1"; contState = gotoState; repeatState = "prepareCoverPortrait1"; break;


            // Any quality failure on the first scan leads back to scanFirstDoc, with continue set
            // to "none" and repeat set to the same scan.
            case "badSharpnessFirst":
            case "badLightFirstGlare":
            case "badLightFirstBlack":
            case "badLightFirstDark":
            case "badLightFirstNoDark":
            case "badLightFirstRed":
            case "badLightFirstGreen":
            case "badLightFirst":
            case "badLightFirstBlue":
            case "badLightFirstWhite":
            case "badRotationFirst":
            case "badFlashMovedFirst":
                gotoState = "scanFirstDoc";
                contState = "none";
                repeatState = "scanFirstDoc";
                break;

            // Any failure on the second scan leads back to scanSecondDoc in the same way.
            case "badSharpnessSecond":
            case "badLightSecondGlare":
            case "badLightSecondBlack":
            case "badLightSecondDark":
            case "badLightSecondNoDark":
            case "badLightSecondRed":
            case "badLightSecondGreen":
            case "badLightSecond":
            case "badLightSecondBlue":
            case "badLightSecondWhite":
            case "badFlashMovedSecond":
            case "badSecondDocument":
                gotoState = "scanSecondDoc";
                contState = "none";
                repeatState = "scanSecondDoc";
                break;

            // Continue moves on to decideWhatsNext, while repeat goes to prepareNFC and not
            // straight to scanNFC.
            case "failedNFC":
                gotoState = "decideWhatsNext";

                contState = gotoState;
                repeatState = "prepareNFC";
                break;

            case "secondDocOK":
                gotoState = "decideWhatsNext";

                contState = "none";
                repeatState = "scanSecondDoc";
                break;

            case "unexpectedError":
                gotoState = "decideWhatsNext";
                contState = gotoState;
                repeatState = "none";
                break;
            // These failures go back to the first scan, and neither continue nor repeat is
            // offered.
            case "failedMRZ":
            case "badFirstDocument":
            case "unsupportedDocument":
                gotoState = "scanFirstDoc";

                contState = "none";
                repeatState = "none";
                break;

            case "showOutro":
                gotoState = "done";

                contState = gotoState;
                repeatState = "showOutro";
                break;


            // In this code decideWhatsNext always leads into the compass portrait chain.
            case "decideWhatsNext":
                gotoState = "prepareCompassPortrait1";

                contState = gotoState;
                repeatState = "none";

                break;
            default:
                debug("*** Unhandled state " + state);
                break;

        }

        // Reached by every case that ends in break, so each one saves the protocol and posts a
        // suggestion.
        done();

    }

    /**
     * Throws so that the singleton cannot be duplicated through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

}
