// Stand-in for a passport's chip held to the phone: a Robolectric shadow of IsoDep whose
// transceive answers SELECT and READ BINARY from LDS files (EF.COM, DG1, DG2, EF.SOD) built with
// jmrtd's own classes, with no access control, and no EF.CardAccess (so no PACE). A plain chip, not
// a rebuilt one.
package com.misavan.host;

import android.nfc.tech.IsoDep;

import net.sf.scuba.data.Gender;

import org.jmrtd.PassportService;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(IsoDep.class)
public class ShadowPassportChip extends ShadowIsoDep {
    private static final byte[] APPLET = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};

    /** The files of the passport on the phone, by file id. */
    private static Map<Short, byte[]> files = Collections.emptyMap();
    private byte[] selected;

    /**
     * Builds the chip of a passport: {"documentNumber", "dateOfBirth", "dateOfExpiry", "issuingState",
     * "nationality", "primaryIdentifier", "secondaryIdentifier", "gender", "face": JPEG file}.
     */
    public static void hold(JSONObject passport) throws Exception {
        MRZInfo mrz = new MRZInfo("P<", passport.getString("issuingState"), passport.getString("primaryIdentifier"),
                passport.getString("secondaryIdentifier"), passport.getString("documentNumber"), passport.getString("nationality"),
                passport.getString("dateOfBirth"), "F".equals(passport.optString("gender")) ? Gender.FEMALE : Gender.MALE,
                passport.getString("dateOfExpiry"), "");
        byte[] face = Files.readAllBytes(new File(passport.getString("face")).toPath());
        FaceImageInfo image = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0], 240, 320,
                new ByteArrayInputStream(face), face.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg1 = new DG1File(mrz).getEncoded();
        byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(image)))).getEncoded();

        Map<Integer, byte[]> hashes = new HashMap<>();
        hashes.put(1, MessageDigest.getInstance("SHA-256").digest(dg1));
        hashes.put(2, MessageDigest.getInstance("SHA-256").digest(dg2));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        KeyPair signer = generator.generateKeyPair();
        SODFile sod = new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(),
                AndroidKeyStoreProvider.selfSigned(signer, "Document Signer " + passport.getString("issuingState"), null));

        Map<Short, byte[]> chip = new HashMap<>();
        chip.put(PassportService.EF_COM, new COMFile("1.7", "4.0.0", new int[]{0x61, 0x75}).getEncoded());
        chip.put(PassportService.EF_DG1, dg1);
        chip.put(PassportService.EF_DG2, dg2);
        chip.put(PassportService.EF_SOD, sod.getEncoded());
        files = chip;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        if (ins == 0xA4 && p1 == 0x04) {
            return Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)), APPLET) ? OK : NOT_FOUND;
        }
        if (ins == 0xA4) {
            short fid = (short) (((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF));
            selected = files.get(fid);
            return selected != null || fid == 0x3F00 ? OK : NOT_FOUND;
        }
        if ((ins == 0xB0 || ins == 0xB1) && selected != null) {
            // READ BINARY: the offset in P1 P2, or past 32767 (B1) in a '54' data object, the data
            // then coming back in a '53' one.
            int offset = (p1 << 8) | p2;
            if (ins == 0xB1) {
                offset = 0;
                for (int i = 0; i < (apdu[6] & 0xFF); i++) {
                    offset = (offset << 8) | (apdu[7 + i] & 0xFF);
                }
            }
            int length = apdu.length > 4 && apdu[apdu.length - 1] != 0 ? apdu[apdu.length - 1] & 0xFF : 256;
            if (offset >= selected.length) {
                return new byte[]{0x6B, 0x00};
            }
            byte[] data = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + length));
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (ins == 0xB1) {
                response.write(0x53);
                if (data.length > 127) {
                    response.write(0x81);
                }
                response.write(data.length);
            }
            response.write(data, 0, data.length);
            response.write(OK, 0, 2);
            return response.toByteArray();
        }
        return new byte[]{0x6D, 0x00};
    }
}
