/*
 * Reads an electronic passport chip over NFC and hands the result to the shared IDme instance.
 * onCreate builds a bottom-sheet dialog and takes the document number, birth date and expiry date
 * from the launching intent. onResume installs the SpongyCastle provider and registers foreground
 * dispatch for IsoDep tags, so a tapped chip arrives in onNewIntent, which builds a BAC key from
 * those three values and starts a ReadTask. In the background the task authenticates with PACE or
 * BAC, reads DG1, DG2, SOD and COM, decodes the first face image and writes it as JPEG and Base64
 * files. On the UI thread onPostExecute records MRZ fields, the SOD hex and the image paths in a
 * "scanNFC" protocol object, then calls idme.done() and finishes; an exception goes instead
 * through readFailed, which sets IDme's next states.
 */
package com.ralsaria.idme;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PassportReaderActivity extends AppCompatActivity {

    private static final String TAG = PassportReaderActivity.class.getSimpleName();

    /**
     * Turns each byte into two uppercase hex digits, high nibble first, so the result is twice the
     * input length; for example {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps the signed byte to 0..255, so -1 becomes 255 and both nibble
            // indexes stay within the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }

        return new String(hexChars);
    }

    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private TextView passportTextView;
    private ProgressBar progressBar;

    private com.google.android.material.bottomsheet.BottomSheetDialog dialog;
    private ImageView passportImageView;
    /**
     * Shared instance taken in onCreate; it supplies translations, the documents directory, the
     * protocol and the state fields that readFailed sets.
     */
    private IDme idme;

    /**
     * Set only from intent extras; onNewIntent requires all three to be non-empty, because
     * together they form the BAC key.
     */
    String passportNumber;
    String expirationDate;
    String birthDate;

    /**
     * Builds a one-line summary of a throwable: the message if any, the class simple name, then
     * frames from classes starting with "com.ralsaria", covering at most three distinct files.
     * Other frames collapse into "...", and a frame from the same file as the one before prints
     * "*". Frames A.java:10, A.java:12, a library frame, B.java:5 give "(A:10 < *:12 < ... <
     * B:5)".
     */
    private static String exceptionStack(Throwable e) {
        StringBuilder sb = new StringBuilder();
        String message = e.getMessage();
        if (message != null) {
            sb.append(message);
            sb.append(" - ");
        }
        sb.append(e.getClass().getSimpleName());

        StackTraceElement[] ste = e.getStackTrace();
        if (ste.length > 0) {
            sb.append(" (");
            boolean first = true;
            boolean skipped = false;
            int nm = 3;
            String last = "";

            for (StackTraceElement s : ste) {
                if (nm > 0 && s.getClassName().startsWith("com.ralsaria")) {
                    if (!first) {
                        sb.append(" < ");
                    } else  {
                        first = false;
                    }
                    if (skipped) {
                        sb.append("... < ");
                        skipped = false;
                    }

                    if (last.equals(s.getFileName())) {
                        sb.append("*");
                    } else {
                        last = s.getFileName();
                        // Drops the last five characters, the ".java" extension, so "Foo.java"
                        // prints as "Foo".
                        sb.append(last.substring(0, last.length() - 5));
                        // nm falls only when a new file name appears, so repeated frames from one
                        // file do not use up the three-file budget; after the third file every
                        // further frame counts as skipped.
                        nm--;
                    }
                    sb.append(":");
                    sb.append(s.getLineNumber());
                } else {
                    skipped = true;
                }
            }
            // Skipped frames after the last printed one end the list with "...". If no frame
            // matched, the parentheses hold only "...".
            if (skipped) {
                if (!first) {
                    sb.append(" < ");
                }
                sb.append("...");
            }
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Logs the reason through idme.debug when one is given. It then assigns the goto, continue and
     * repeat states ("failedNFC", "decideWhatsNext", "prepareNFC") before calling idme.done() and
     * closing the activity.
     */
    private void readFailed(String reason) {
        if (reason != null) {
            idme.debug(reason);
        }
        idme.gotoState = "failedNFC";
        idme.contState = "decideWhatsNext";
        idme.repeatState = "prepareNFC";
        idme.done();
        finish();
    }

    /**
     * Shown by onResume when the device has no NFC adapter or NFC is off. Cancelling closes the
     * activity, and the positive button opens the system NFC settings and also finishes it.
     */
    private void showEnableNFCDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("");

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PassportReaderActivity.this.finish();
            }
        });

        builder.setMessage(idme.translations.get("idMe.NFC.state.enableDialogText"));

        builder.setPositiveButton(idme.translations.get("idMe.NFC.state.goToSettings"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The UI lives in a bottom sheet rather than in the activity's content view. Touching outside
     * does not close it, while Back cancels it and finishes the activity. It is shown only from
     * onResume, once NFC is enabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_passport_reader, null);
        dialog.setContentView(view);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override

            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.cancel();
                    finish();
                    return true;
                }
                return false;
            }
        });

        passportImageView = dialog.findViewById(R.id.passportImageView);
        passportTextView = dialog.findViewById(R.id.passportTextView);
        progressBar = dialog.findViewById(R.id.progressbar);
        // Stays hidden until ReadTask.onPreExecute makes it visible.
        progressBar.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        idme = IDme.sharedInstance();

        // An absent extra leaves its field null, which onNewIntent rejects before any chip access.
        if (intent.getStringExtra("passportNumber") != null) {
            passportNumber = intent.getStringExtra("passportNumber");
        }

        if (intent.getStringExtra("expirationDate") != null) {
            expirationDate = intent.getStringExtra("expirationDate");
        }

        if (intent.getStringExtra("birthDate") != null) {
            birthDate = intent.getStringExtra("birthDate");
        }

        String text = idme.translations.get("idMe.NFC.instructions.placeDevice");
        passportTextView.setText(text);
    }

    /**
     * Foreground dispatch from onResume delivers tags here, because the SINGLE_TOP pending intent
     * reuses the running instance. Only tags offering IsoDep start a read; any other tag is
     * ignored without feedback.
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Tag tag = extras.getParcelable(NfcAdapter.EXTRA_TAG);
            List<String> techList = Arrays.asList(tag.getTechList());

            if (techList.contains("android.nfc.tech.IsoDep"))
            {
                // Missing MRZ data fails at once through readFailed, before a key is built or the
                // chip is touched.
                if (passportNumber == null || passportNumber.isEmpty() || expirationDate == null || expirationDate.isEmpty() || birthDate == null || birthDate.isEmpty()) {
                    readFailed("MRZ-Infos null or empty");
                    return;
                }

                // BACKey takes number, birth date and expiry date in that order; ReadTask uses
                // this one key for both PACE and BAC.
                BACKeySpec bacKey = new BACKey(passportNumber, birthDate, expirationDate);
                new ReadTask(IsoDep.get(tag), bacKey).execute();
            }
        }
    }

    /**
     * Stops dispatch and removes the "SC" provider; onResume inserts it again, so the two stay
     * paired across pause and resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        Security.removeProvider("SC");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Position 1 puts this provider ahead of all others for algorithm lookups while the
        // activity is in the foreground.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            if (dialog != null) {
                dialog.show();
            }
            // The pending intent targets this same activity; FLAG_UPDATE_CURRENT replaces the
            // extras of an existing pending intent with request code 0.
            Intent intent = new Intent(getApplicationContext(), PassportReaderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // With null intent filters and this tech list, only IsoDep tags are dispatched, as
            // ACTION_TECH_DISCOVERED, the action onNewIntent checks.
            String[][] techList = {{IsoDep.class.getName()}};
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, techList);
        } else {
            showEnableNFCDialog();
        }
    }

    @Override
    protected void onStop() {
        dialog.dismiss();
        super.onStop();
    }

    /**
     * Returns the exception that stopped the session, or null on success. bitmap, dg1File and
     * sodFile are written in doInBackground and read in onPostExecute, which AsyncTask runs only
     * after the background work ends.
     */
    private class ReadTask extends AsyncTask<Void, String, Exception> {

        private IsoDep isoDep;
        private BACKeySpec bacKey;

        private Bitmap bitmap;
        private DG1File dg1File;
        private SODFile sodFile;

        public ReadTask(IsoDep isoDep, BACKeySpec bacKey) {
            this.isoDep = isoDep;
            this.bacKey = bacKey;

            // Each transceive may take 1000 ms; a slow chip or a phone moved away surfaces as an
            // exception returned from doInBackground.
            isoDep.setTimeout(1000);
        }

        @Override
        protected Exception doInBackground(Void... params) {

            try {
                CardService cardService = CardService.getInstance(isoDep);
                cardService.open();

                PassportService service = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
                service.open();

                // PACE is tried with the first SecurityInfo in EF.CardAccess. The flag becomes
                // false if that entry is not PACEInfo or if reading or PACE throws. An empty
                // collection leaves it true without running PACE.
                boolean paceSucceeded;
                try {
                    CardSecurityFile cardSecurityFile = new CardSecurityFile(service.getInputStream(PassportService.EF_CARD_ACCESS));
                    Collection<SecurityInfo> securityInfoCollection = cardSecurityFile.getSecurityInfos();
                    paceSucceeded = true;
                    if (securityInfoCollection != null && securityInfoCollection.size() > 0) {
                        SecurityInfo securityInfo = securityInfoCollection.iterator().next();
                        if (securityInfo instanceof PACEInfo) {
                            PACEInfo paceInfo = (PACEInfo) securityInfo;
                            service.doPACE(bacKey, paceInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(paceInfo.getParameterId()), null);
                        } else {
                            paceSucceeded = false;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                    paceSucceeded = false;
                }

                // The flag tells the service whether a PACE channel is already in place when the
                // applet is selected.
                service.sendSelectApplet(paceSucceeded);

                if (!paceSucceeded) {
                    // Fall back to BAC when EF.COM cannot be read without authentication
                    try {
                        service.getInputStream(PassportService.EF_COM).read();
                    } catch (Exception ignored) {
                        // BAC derives its keys from the same number and dates; if it throws, the
                        // outer catch returns that exception and no data group is read.
                        service.doBAC(bacKey);
                    }
                }
                // Publishes a translation key rather than text; onProgressUpdate looks it up.
                publishProgress("idMe.NFC.state.reading");
                dg1File = (DG1File) LDSFileUtil.getLDSFile(PassportService.EF_DG1, service.getInputStream(PassportService.EF_DG1));
                DG2File dg2File = (DG2File) LDSFileUtil.getLDSFile(PassportService.EF_DG2, service.getInputStream(PassportService.EF_DG2));
                sodFile = new SODFile(service.getInputStream(PassportService.EF_SOD));
                COMFile comFile = new COMFile(service.getInputStream(PassportService.EF_COM));

                // Distinguished name of the SOD issuer, used only for the log.
                String ks = sodFile.getIssuerX500Principal().getName();
                Log.i(TAG, "Issuer: " + ks);

                // Images from every FaceInfo are gathered, but only the first one is decoded and
                // saved.
                List<FaceImageInfo> allFaceImageInfos = new ArrayList<FaceImageInfo>();
                List<FaceInfo> faceInfos = dg2File.getFaceInfos();
                for (FaceInfo faceInfo : faceInfos) {
                    allFaceImageInfos.addAll(faceInfo.getFaceImageInfos());
                }

                if (!allFaceImageInfos.isEmpty()) {
                    FaceImageInfo faceImageInfo = allFaceImageInfos.iterator().next();
                    int imageLength = faceImageInfo.getImageLength();
                    if (imageLength < 0) {
                        throw new IOException("Invalid face image length: " + imageLength);
                    }
                    DataInputStream dataInputStream = new DataInputStream(faceImageInfo.getImageInputStream());
                    ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    // Copies exactly imageLength bytes in chunks of up to 4096. A short read
                    // simply loops, while end of stream before the count is reached raises
                    // EOFException; 10000 bytes read in full chunks take 4096, 4096 and 1808.
                    int remaining = imageLength;
                    while (remaining > 0) {
                        int n = dataInputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (n < 0) {
                            throw new EOFException();
                        }
                        imageBytes.write(chunk, 0, n);
                        remaining -= n;
                    }
                    byte[] buffer = imageBytes.toByteArray();
                    InputStream inputStream = new ByteArrayInputStream(buffer, 0, buffer.length);
                    // The MIME type from the face record tells decodeImage which format to decode.
                    bitmap = PassportReaderImageUtil.decodeImage(PassportReaderActivity.this, faceImageInfo.getMimeType(), inputStream);

                    // Fixed names mean each scan overwrites the previous files. onPostExecute puts
                    // the same two paths into the protocol.
                    File writeto = new File(idme.documentsDirectory, "PassportImage.jpg");
                    File writetoBase64 = new File(idme.documentsDirectory, "PassportImage.base64");

                    FileOutputStream fos = null;
                    ByteArrayOutputStream byteArrayOutputStream = null;
                    try {
                        fos = new FileOutputStream(writeto);
                        // The bitmap is compressed twice at quality 100: once into the JPEG file
                        // and once into memory, whose bytes become Base64 text with NO_WRAP, so
                        // the .base64 file is one line.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        String base64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream);
                        outputStreamWriter.write(base64);
                        outputStreamWriter.close();
                        try (FileWriter filewriter = new FileWriter(writetoBase64)) {
                            filewriter.write(base64);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // The read fails rather than reporting files that were not written.
                        throw e;
                    } finally {
                        if (fos != null || byteArrayOutputStream != null) {
                            try {
                                fos.flush();
                                fos.close();

                                byteArrayOutputStream.flush();
                                byteArrayOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            } catch (Exception e) {

                // Errors from authentication, reading or file writing are returned rather than
                // thrown, so onPostExecute can pass them to readFailed.
                return e;
            }
            return null;
        }

        /**
         * Runs on the UI thread. With no exception it fills the protocol entry and finishes;
         * otherwise it hands the stack trace to readFailed.
         */
        @Override
        protected void onPostExecute(Exception e) {

            if (e == null) {
                try {
                    JSONObject json;
                    // Fields put into the returned object after this call become part of the
                    // "scanNFC" protocol entry.
                    json = idme.addObjectToProtocol("scanNFC");
                    json.put("time", idme.getTimeString());

                    MRZInfo mrzInfo = dg1File.getMRZInfo();
                    // MRZ name fields use "<" as filler, so replacing it and trimming turns
                    // "ANNA<MARIA<<" into "ANNA MARIA".
                    String firstName = mrzInfo.getSecondaryIdentifier().replace("<", " ").trim();
                    json.put("givenNames", firstName);
                    String lastName = mrzInfo.getPrimaryIdentifier().replace("<", " ").trim();
                    json.put("names", lastName);
                    String gender = mrzInfo.getGender().toString();
                    // Stores only the first letter of the gender name, e.g. "MALE" becomes "M".
                    json.put("gender", gender.substring(0, 1));
                    String issuingState = mrzInfo.getIssuingState();
                    json.put("issuingState", issuingState);
                    String nationality = mrzInfo.getNationality();
                    json.put("nationality", nationality);
                    json.put("docNumber", mrzInfo.getDocumentNumber());
                    json.put("dateOfBirth", mrzInfo.getDateOfBirth());
                    json.put("dateOfExpiry", mrzInfo.getDateOfExpiry());

                    // Joins primary and secondary identifiers with "<<", writes spaces as "<" and
                    // pads the result to 39 characters.
                    String mrzCode = (mrzInfo.getPrimaryIdentifier() + "<<" + mrzInfo.getSecondaryIdentifier()).replace(' ', '<');
                    while (mrzCode.length() < 39) {
                        mrzCode = mrzCode + "<";
                    }
                    String docNum = mrzInfo.getDocumentNumber();
                    // Pads the document number with "<" to 9 characters before MRZReader.checksum
                    // computes its check character.
                    while (docNum.length() < 9) {
                        docNum = docNum + "<";
                    }
                    String docNumCC = MRZReader.checksum(docNum);
                    String perNum = mrzInfo.getPersonalNumber();
                    while (perNum.length() < 14) {
                        perNum = perNum + "<";
                    }
                    String perNumCC = MRZReader.checksum(perNum);
                    // A personal number made only of filler gets "<" as its check character
                    // instead of a computed one.
                    if (perNum.equals("<<<<<<<<<<<<<<")) perNumCC = "<";
                    String dbCC = MRZReader.checksum(mrzInfo.getDateOfBirth());
                    String deCC = MRZReader.checksum(mrzInfo.getDateOfExpiry());

                    // MRZInfo.toString gives the printed lines separated by newlines: two for
                    // passport-format documents, three for ID-card format, where the third becomes
                    // mrzLine3.
                    String[] mrzLines = mrzInfo.toString().split("\n");
                    String mrzLine1 = mrzLines[0];
                    String mrzLine2 = mrzLines[1];
                    String mrzLine3 = null;
                    if (mrzLines.length == 3) {
                        mrzLine3 = mrzLines[2];
                    }

                    Log.v(TAG, "MRZ1 new");
                    json.put("mrzLine1", mrzLine1);
                    Log.v(TAG, "MRZ2 new");
                    json.put("mrzLine2", mrzLine2);
                    if (mrzLine3 != null) {
                        json.put("mrzLine3", mrzLine3);
                    }
                    // Uppercase hex of the encoded SOD bytes, built by bytesToHex.
                    json.put("SOD", bytesToHex(sodFile.getEncoded()));

                    // The images entry appears only when a face image was decoded; its paths match
                    // the files written in doInBackground.
                    if (bitmap != null) {
                        int bitmapHeight = bitmap.getHeight();
                        int imageSizeThreshold = bitmapHeight;

                        int w = bitmap.getHeight();

                        int width = bitmap.getWidth();

                        Bitmap image = Bitmap.createBitmap(bitmap);

                        JSONArray images;
                        JSONObject image0;
                        images = new JSONArray();
                        json.put("images", images);

                        image0 = new JSONObject();
                        images.put(image0);
                        image0.put("time", idme.getTimeString());
                        image0.put("imagePath", idme.documentsDirectory + "/" + "PassportImage.jpg");
                        image0.put("base64Path", idme.documentsDirectory + "/" + "PassportImage.base64");
                    }

                    String msg = "First Name: " + firstName
                            + "\nLast Name: " + lastName
                            + "\nGender: " + gender
                            + "\nIssuing State: " + issuingState
                            + "\nNationality: " + nationality;
                    Log.i(TAG, msg);
                    progressBar.setVisibility(View.INVISIBLE);

                    // Unlike readFailed, success calls done() without assigning the goto, continue
                    // or repeat states.
                    idme.done();
                    finish();
                } catch (JSONException jsonException) {
                    // A JSON error is only logged, so done() and finish() are not reached and the
                    // activity stays open.
                    Log.e(TAG, "JSONException while reading NFC-Tags: " + jsonException.getMessage());
                    jsonException.printStackTrace();
                }
            } else {
                String s = "";
                try {
                    // The full stack trace text becomes the debug reason passed to readFailed.
                    s = Log.getStackTraceString(e);
                } catch (Exception ignored) {
                    Log.e(TAG, e.getMessage());
                }
                readFailed(s);
            }
        }

        /**
         * Runs on the UI thread before doInBackground: shows the progress bar and the
         * authentication message.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            passportTextView.setText(idme.translations.get("idMe.NFC.state.authentification"));
        }


        /**
         * progressText[0] is the translation key published from doInBackground.
         */
        @Override
        protected void onProgressUpdate(String... progressText) {
            passportTextView.setText(idme.translations.get(progressText[0]));
            super.onProgressUpdate(progressText);
        }
    }
}
