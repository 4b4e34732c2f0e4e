/*
 * Tests of the document and portrait capture steps, driven through the console. "camera" sets the
 * picture files the camera delivers, "idme" calls a step, "accel" and "azimuth" feed sensor
 * readings, "wait" lets time pass and "longpress" presses the screen. Each test checks the printed
 * lines, especially the final suggestedAction, the files saved in the documents directory, and the
 * Protocol.json entries.
 */
package com.ralsaria.idme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.widget.FrameLayout;

import com.misavan.host.ConsoleTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class CaptureTest extends ConsoleTest {

    /** A document-like picture as the camera delivers it: text-like dark marks on a plain ground. */
    private static String picture(int ground) throws Exception {
        return picture(ground, 800, 600);
    }

    private static String picture(int ground, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The ground must be at least 10 so the blue channel, ground minus 10, stays within 0 to
        // 255.
        canvas.drawColor(Color.rgb(ground, ground - 4, ground - 10));
        Paint ink = new Paint();
        ink.setColor(Color.rgb(20, 20, 20));
        // Marks are 5x8 px on a 9 px by 14 px grid, inside a 10 px margin; about a third are
        // skipped. For example, at y=10, x=10 gives (70+30)/5 % 3 = 2 and is drawn, while x=28
        // gives 226/5 = 45, 45 % 3 = 0, and is skipped.
        for (int y = 10; y < height - 10; y += 14) {
            for (int x = 10; x < width - 10; x += 9) {
                if ((x * 7 + y * 3) / 5 % 3 != 0) {
                    canvas.drawRect(x, y, x + 5, y + 8, ink);
                }
            }
        }
        // Saved as a quality-90 JPEG in a temp file; the path is what the "camera" command takes.
        File file = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    private static File doc(String name) {
        // Depends on the IDme instance created by start(), so it is only valid after start.
        return new File(IDme.sharedInstance().documentsDirectory, name);
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    @Test
    public void scanFirstDocTakesSavesAndChecksBothPictures() throws Exception {
        start(null);
        // The phone is held flat (gravity on the z axis) and six time units pass, so both the
        // plain and the flash shot can be taken.
        List<String> out = run("camera " + picture(205), "idme selectPass", "idme prepareFirstPass2", "idme scanFirstDoc",
                "accel 0 0 9.81", "wait 6");

        assertTrue(out.contains("-> idme showImage \"Doc1.jpg\""));
        assertTrue(last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"checkFirstDoc\","));
        for (String name : new String[]{"Doc1", "Doc1Flash"}) {
            // Each .base64 file must decode to exactly the bytes of the matching .jpg.
            assertArrayEquals(Files.readAllBytes(doc(name + ".jpg").toPath()),
                    Base64.decode(Files.readAllBytes(doc(name + ".base64").toPath()), Base64.NO_WRAP));
        }
        JSONObject step = new JSONObject(new String(Files.readAllBytes(doc("Protocol.json").toPath())))
                .getJSONObject("scanFirstDoc");
        assertEquals("Doc1Flash.jpg", step.getJSONArray("images").getJSONObject(1).getString("name"));
        assertTrue(step.getInt("brightnessAvg") > 80 && step.getDouble("sdevLaplace") > 0.04);
        assertTrue(step.has("redAvg") && step.has("promilleVeryBright"));
    }

    @Test
    public void aDarkPictureFailsTheLightCheck() throws Exception {
        start(null);
        // A ground of 95 instead of 205 makes the picture too dark for the light check.
        List<String> out = run("camera " + picture(95), "idme selectPass", "idme scanFirstDoc", "accel 0 0 9.81", "wait 6");

        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"badLightFirstDark\","));
    }

    @Test
    public void tiltingBeforeTheFlashShotFailsTheStep() throws Exception {
        start(null);
        // Level for four units, then tilted before the flash shot, so only the plain picture is
        // saved.
        List<String> out = run("camera " + picture(205), "idme selectPass", "idme scanFirstDoc", "accel 0 0 9.81", "wait 4",
                "accel 3 0 9.3", "wait 2");

        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"badFlashMovedFirst\","));
        assertTrue(doc("Doc1.jpg").exists() && !doc("Doc1Flash.jpg").exists());
    }

    @Test
    public void aLongPressTakesThePictureWithoutALevelPhone() throws Exception {
        start(null);
        // At once, so that both shots are taken before the camera would focus.
        List<String> out = run("camera " + picture(205), "idme selectCard", "idme scanFirstDoc", "longpress", "wait 1");

        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"checkFirstDoc\","));
    }

    @Test
    public void aPictureThatCannotBeSavedEndsTheStep() throws Exception {
        start(null);
        run("camera " + picture(205), "idme selectPass");
        // A directory at the picture's path makes writing Doc1.jpg fail.
        assertTrue(new File(doc("Doc1.jpg"), "taken").mkdirs());  // storage refuses the file
        List<String> out = run("idme scanFirstDoc", "accel 0 0 9.81", "wait 6");

        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"unexpectedError\","));
    }

    @Test
    public void grantingTheCameraPermissionOpensOnePreview() throws Exception {
        start(null);
        run("idme selectPass");
        // Denied at first, so opening the screen requests the permission instead of starting the
        // preview.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<Camera1Activity> scan = Robolectric.buildActivity(Camera1Activity.class, new Intent()
                .putExtra("com.ralsaria.idmex.stepname", "scanFirstDoc")).setup();
        // The permission dialog covers the screen; the user grants, and the screen comes back.
        scan.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 101 with a grant result, delivered while the activity is paused, as the
        // permission dialog does.
        scan.get().onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        scan.resume();

        // Exactly one preview child: the grant and the following resume must not each add one.
        assertEquals(1, ((FrameLayout) scan.get().findViewById(R.id.camera_preview)).getChildCount());
    }

    @Test
    public void scanSecondDocAfterTheFirstSavesTheSecondPictures() throws Exception {
        start(null);
        Documents.Page mrz = Documents.mrz(Documents.CARD, 0);
        // The first scan is completed and checked so that the second scan can follow it.
        run("camera " + Documents.picture(true, false, mrz) + " " + Documents.picture(true, true, mrz), "idme selectCard",
                "idme scanFirstDoc", "accel 0 0 9.81", "wait 6", "idme checkFirstDoc");
        Documents.Page name = (page, at) -> at.fill(page, Color.rgb(20, 20, 20), 1.6, 3.2, 3.0, 0.5);
        List<String> out = run("camera " + Documents.picture(true, false, name) + " " + Documents.picture(true, true, name),
                "idme scanSecondDoc", "accel 0 0 9.81", "wait 6");

        assertTrue(out.contains("-> idme showImage \"Doc2.jpg\""));
        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"checkSecondDoc\","));
        // The two pictures for each second-side shot are built with different flags, so saving the
        // same bytes for both would fail this check.
        assertFalse("the second scan's plain shot is taken without flash", Arrays.equals(
                Files.readAllBytes(doc("Doc2.jpg").toPath()), Files.readAllBytes(doc("Doc2Flash.jpg").toPath())));
        assertTrue(doc("Doc2Flash.base64").exists());
    }

    @Test
    public void doCompassPortraitTakesThePortraitsWhileThePhoneTurns() throws Exception {
        start(null);
        // At 640 x 480 the portrait keeps the camera's size.
        List<String> out = run("camera " + picture(205, 640, 480), "idme doCompassPortrait", "accel 0 9.81 0", "wait 3",
                "azimuth 0", "azimuth 0", "azimuth 0", "azimuth 0", "azimuth 0", "azimuth 0",
                "azimuth -13", "azimuth -8", "azimuth -3", "azimuth 2", "azimuth 7", "azimuth 12");

        // The second-to-last line, since the suggestedAction line follows it. Above, the phone is
        // held upright (gravity on the y axis) for six steady readings at azimuth 0, then turns
        // from -13° to 12° in 5° steps.
        assertEquals("-> idme showImage \"portraitBegin.jpg\"", out.get(out.size() - 2));
        assertTrue(last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"checkCompassPortrait\","));
        for (String name : new String[]{"portraitBegin", "portraitLeft", "portraitLeft1", "portraitLeft4", "portraitRight"}) {
            assertTrue(name, doc(name + ".jpg").exists());
        }
        Bitmap inBetween = BitmapFactory.decodeFile(doc("portraitLeft1.jpg").getPath());
        // The in-between portrait from the 640x480 picture is saved as 240 wide by 320 high.
        assertEquals(Arrays.asList(240, 320), Arrays.asList(inBetween.getWidth(), inBetween.getHeight()));
    }

    @Test
    public void aPortraitWithoutTurningTimesOut() throws Exception {
        start(null);
        // Held upright but never turned, so after another 18 units the step ends in an error and
        // saves a timeout portrait.
        List<String> out = run("camera " + picture(205), "idme doCompassPortrait", "accel 0 9.81 0", "wait 3", "wait 18");

        assertTrue(last(out), last(out).startsWith("-> idme suggestedAction {\"suggestedAction\":\"unexpectedError\","));
        assertTrue(doc("portraitTimeout.jpg").exists());
    }

    @Test
    public void theScreenShowsTheMaskAndTheTranslatedTexts() throws Exception {
        start(null);
        File png = File.createTempFile("screen", ".png");
        // The configured translation replaces the passport title before the scan screen opens and
        // the screenshot is taken.
        run("idme configure \"{\\\"translations\\\": {\\\"idMe.scanFirstDoc.passport.title\\\": \\\"SCAN YOUR PASSPORT\\\"}}\"",
                "idme selectPass", "idme scanFirstDoc", "screenshot " + png.getPath());

        Bitmap screen = BitmapFactory.decodeFile(png.getPath());
        // Sampled at a quarter of the width and half the height; the mask colour there must have
        // red above green above blue.
        int mask = screen.getPixel(screen.getWidth() / 4, screen.getHeight() / 2);
        assertTrue(Integer.toHexString(mask), Color.red(mask) > Color.green(mask) && Color.green(mask) > Color.blue(mask));
        int darkest = 255;
        int brightest = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            // Scans the row at 19% of the height, where the title is drawn, and tracks the lowest
            // and highest red values.
            int pixel = screen.getPixel(x, (int) (screen.getHeight() * 0.19));
            darkest = Math.min(darkest, Color.red(pixel));
            brightest = Math.max(brightest, Color.red(pixel));
        }
        assertTrue("the title's white letters on black", darkest < 40 && brightest > 200);
    }
}
