/*
 * Runs one camera step of an identity check, chosen by the step name in the launching intent. A
 * document step takes a plain shot and then a flash shot; the portrait step takes a series of
 * shots while the phone is turned left and right. The camera is opened (back or front) in onResume
 * and released in onPause, and sensor listeners are registered around it according to the
 * accelerometerNeeded and compassNeeded flags. For documents, a level phone starts a countdown,
 * the plain shot's callback fires the flash shot, and the step ends only once both files are saved
 * and checkPics has judged light and sharpness. For portraits, an upright phone starts a shorter
 * countdown for the first shot; rotation readings then fire side and intermediate shots until both
 * sides are saved or an 18 second timer fires. Results go into the step's JSON object and the
 * shared IDme instance, and done() is called on it before the activity finishes.
 */
package com.ralsaria.idme;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own JPEG callback and sensor listener, so every shot arrives in onPictureTaken and
 * every sensor reading in onSensorChanged on this one instance.
 */
public class Camera1Activity extends AppCompatActivity implements Camera.PictureCallback, SensorEventListener {
    static final String TAG = "Camera1Activity";
    /**
     * False for the plain document shot; pictureTaken sets it before the second shot, so it
     * selects the Flash file name and the "flash" capture state in onPictureTaken.
     */
    boolean flash = false;
    ProgressBar progressBar;
    SensorManager sensorManager;
    /**
     * Portrait phase. It starts at CENTER, LEFT or RIGHT from idme.portraitMode, moves to LEFT or
     * RIGHT in directionReceived and to TIMEOUT in timeOut. It names both the capture state and
     * the file of each portrait shot.
     */
    CompassState compassState;
    String stepName = "";
    IDme idme;
    JSONArray imagesArray;
    MRZScanner.DocumentType documentType;

    /**
     * Counts portrait shots after the first side shot. Values 1 to 4 mark intermediate shots, and
     * reaching maxInbetweenPictures (5) marks the shot that captures the other side.
     */
    int inbetweenPicturesCount = 0;
    final int maxInbetweenPictures = 5;
    /**
     * The Captured flags are set in directionReceived when a side shot is triggered; the Saved
     * flags are set later, when onPictureSaved reports that side's file.
     */
    boolean leftCaptured = false, rightCaptured = false;
    boolean leftSaved = false, rightSaved = false;
    /**
     * Decide which sensor listeners initializeCamera registers again after a pause. The
     * accelerometer drives the countdown and the shake check; the compass drives the portrait
     * rotation.
     */
    boolean accelerometerNeeded = false;
    boolean compassNeeded = false;
    private int REQUEST_CODE_PERMISSIONS = 101;         // for camera permissions
    private final String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.CAMERA"};
    private final float[] accelerometerReading = new float[3];
    /**
     * Scratch buffers that onSensorChanged uses to turn a rotation vector event into azimuth,
     * pitch and roll.
     */
    private float[] mR = new float[9];
    private float[] orientationVals = new float[3];
    /**
     * -500 lies outside any azimuth in degrees, so it marks that no reference direction has been
     * taken yet. maxLeft and maxRight hold the largest turn seen each way, for the progress
     * display.
     */
    private float firstDirection = -500, maxLeft = 0, maxRight = 0;
    boolean movedBeforeFlash = false;
    /**
     * Blocks further shots in directionReceived from the moment one is triggered until
     * pictureTaken restarts the preview.
     */
    boolean takingPicture = false;
    /**
     * Number of rotation samples already discarded before the reference direction is set.
     */
    int ignore = 0;
    OverlayView overlayView;
    ImageView overlayImageView;
    TextView upperLargeTextView, lowerSmallTextView, portraitSmallTextView;
    /**
     * Ticks left before a countdown capture; 0 when no countdown runs.
     */
    int countDown = 0;
    long milis;
    /**
     * Set by a long press. It turns off the check that aborts the step when the phone is tilted
     * between the plain and flash shots.
     */
    boolean takenManually = false;
    private TextToSpeech textToSpeechSystem;

    JSONObject jsonObject;

    private Camera mCamera;
    private CameraPreview mPreview;
    File mFile;
    File mFile64;

    /**
     * Carries both the countdown ticks and the delayed flash shot, so removing its callbacks in
     * stopCountDown or onPause cancels either of them.
     */
    final Handler countDownHandler = new Handler(Looper.getMainLooper());
    final Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            countDownOrCapture();
        }
    };
    /**
     * Holds the 18 second portrait timeout. It is cleared when both sides are captured, when the
     * center shot ends the step, and in onPause.
     */
    final Handler timeOutHandler = new Handler(Looper.getMainLooper());
    final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            timeOut();
        }
    };
    /**
     * countDownStarted keeps repeated level readings from restarting a running countdown.
     * nonFlashPictureTaken marks that the plain document shot has fired, which switches the
     * accelerometer from countdown control to shake detection.
     */
    boolean countDownStarted = false, nonFlashPictureTaken = false;

    //flash
    int originalHeight = -1;
    /**
     * Two joins for the document step: the flash check needs the plain file saved and the flash
     * shot taken, and finishing needs the flash file saved and checkPics done. The callbacks may
     * arrive in either order.
     */
    boolean noFlashPicSaved = false, flashPicTaken = false, flashPicSaved = false, checkPicsDone = false;

    /**
     * TIMEOUT is entered only from timeOut. It makes the last shot report an unexpected error
     * instead of a side.
     */
    enum CompassState {
        CENTER,
        LEFT,
        RIGHT,
        TIMEOUT
    }

    public Camera1Activity() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera1);

        overlayView = findViewById(R.id.overlayView);
        overlayImageView = findViewById(R.id.overlayImage);
        upperLargeTextView = findViewById(R.id.upperLargeTextView);
        lowerSmallTextView = findViewById(R.id.lowerSmallTextView);
        portraitSmallTextView = findViewById(R.id.portraitSmallTextView);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        flash = false;

        Intent intent = getIntent();
        // The document type arrives as an enum ordinal; a missing extra gives 0, the first
        // constant of MRZScanner.DocumentType.
        int documentTypeInt = intent.getIntExtra("com.ralsaria.idmex.documenttype" , 0);
        stepName = intent.getStringExtra("com.ralsaria.idmex.stepname");
        documentType = MRZScanner.DocumentType.values()[documentTypeInt];
        String dtString = "Document Type = " + documentType;

        idme = IDme.sharedInstance();

        //get the json object of this step
        try {
            // The images array is stored in the step's JSON record now, so the records that
            // createImageFile appends later end up in this step's object.
            jsonObject = idme.addObjectToProtocol(stepName);
            imagesArray = new JSONArray();
            jsonObject.put("images", imagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both document steps and the portrait step first wait on the accelerometer; they differ
        // only in overlay and text.
        if (stepName.equals("scanFirstDoc") || stepName.equals("scanSecondDoc")) {
            setUpGyroscopeCapture();
            if (stepName.equals("scanFirstDoc")) {
                if (documentType == MRZScanner.DocumentType.ID) {
                    overlayImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.idmemaskidmrz));
                    upperLargeTextView.setText(idme.translations.get("idMe.scanFirstDoc.cardback.title"));
                    lowerSmallTextView.setText(idme.translations.get("idMe.scanFirstDoc.cardback.explanation"));
                } else {
                    overlayImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.idmemaskpass));
                    upperLargeTextView.setText(idme.translations.get("idMe.scanFirstDoc.passport.title"));
                    lowerSmallTextView.setText(idme.translations.get("idMe.scanFirstDoc.passport.explanation"));
                }
            }
            else {  // scanSecondDoc
                if (documentType == MRZScanner.DocumentType.ID) {
                    overlayImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.idmemaskid));
                    upperLargeTextView.setText(idme.translations.get("idMe.scanFirstDoc.cardfront.title"));
                    lowerSmallTextView.setText(idme.translations.get("idMe.scanFirstDoc.cardback.explanation"));
                } else {
                    overlayImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.idmemaskpassnomrz));
                    upperLargeTextView.setText(idme.translations.get("idMe.scanSecondDoc.passport.title"));
                    lowerSmallTextView.setText(idme.translations.get("idMe.scanSecondDoc.passport.explanation"));
                }

            }

        } else if (stepName.equals("doCompassPortrait")) {
            overlayView.isPortraitMode = true;
            upperLargeTextView.setText(idme.translations.get("idMe.liveliness.title"));
            lowerSmallTextView.setVisibility(View.INVISIBLE);
            portraitSmallTextView.setText(idme.translations.get("idMe.liveliness.explanation1"));

            // portraitMode "right" or "left" starts the series in that side's state; any other
            // value starts at CENTER.
            compassState = CompassState.CENTER;
            if (idme.portraitMode.equals("right")) {
                compassState = CompassState.RIGHT;
            } else if (idme.portraitMode.equals("left")) {
                compassState = CompassState.LEFT;
            }
            overlayImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.gesicht));

            setUpGyroscopeCapture();
        }

        // A long press skips the countdown on document steps: with countDown at 1, the next
        // decrement reaches 0 and captures at once. On the portrait step it is ignored.
        overlayView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!stepName.equals("doCompassPortrait")) {
                    takenManually = true;
                    countDown = 1;
                    countDownOrCapture();
                }
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        // Pending countdown ticks, delayed flash shots and the timeout are dropped and the sensors
        // released, so nothing fires at a camera that is about to be released.
        countDownHandler.removeCallbacksAndMessages(null);
        timeOutHandler.removeCallbacksAndMessages(null);
        unregisterAnyListener();

        if (mCamera != null) {
            stopCamera();
        }
        FrameLayout preview = findViewById(R.id.camera_preview);
        // The preview view is removed because initializeCamera adds a fresh one on the next
        // resume.
        preview.removeView(mPreview);

        super.onPause();
    }

    @Override
    protected void onResume() {
        initializeCamera();
        super.onResume();
    }

    //region Camera

    private void initializeCamera() {
        // request permissions once
        if(!allPermissionsGranted()) {
            // The answer comes back in onRequestPermissionsResult, which calls initializeCamera
            // again once the permission is granted.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        } else if (mCamera == null) {
            // Skipped while a camera is open: the permission result opens it just before onResume.
            // These flags decide which listeners return after a pause. Each is cleared when its
            // phase ends, so a resume does not restart that phase.
            if (accelerometerNeeded) {
                setUpAccelerometerListener();
            }
            if (compassNeeded) {
                setUpGameRotationListener();
            }

            // Create an instance of Camera
            mCamera = getCameraInstance(stepName);

            // Create our Preview view and set it as the content of our activity.
            mPreview = new CameraPreview(this, mCamera, jsonObject);

            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            FrameLayout preview = findViewById(R.id.camera_preview);
            mPreview.setLayoutParams(lp);
            preview.addView(mPreview);

            // Continuous autofocus is requested half a second after the preview view is added.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            setAutoFocus();
                        }
                    }, 500);
        }
    }

    private boolean allPermissionsGranted() {
        // True only when every entry of REQUIRED_PERMISSIONS is granted; with its single camera
        // entry, this is just the camera check.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored. A refusal closes the screen without calling
        // idme.done().
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                initializeCamera();
            } else {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /** A safe way to get an instance of the Camera object. */
    @SuppressWarnings("deprecation")
    public Camera getCameraInstance(String stepName){
        // Portrait steps use the front camera and all other steps the back camera. Failures are
        // logged through idme.debug and yield null instead of an exception.
        Camera c = null;
        try {
            if (stepName.equals("doCompassPortrait")) {
                c = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                c = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
            if (e.getMessage() != null) {
                idme.debug("Exception while initializing Camera: " + e.getMessage());
            }
            idme.debug(Log.getStackTraceString(e));
        }
        return c; // returns null if camera is unavailable
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // createImageFile must run first: it sets mFile and mFile64 from the current flash flag,
        // compass state and intermediate count, and the save task receives those files.
        createImageFile();

        SavePictureTask savePictureTask = new SavePictureTask(this, data, mFile, mFile64, stepName,  idme, flash, originalHeight);
        String captureState = "";
        boolean compassStartCaptures = false;
        if (stepName.equals("doCompassPortrait")) {
            captureState = compassState.toString();
            // Intermediate portrait shots (counts 1 to 4) are flagged "yes"; the center, side and
            // timeout shots get "no". For example, the first shot after the left side shot has
            // count 1 and gets "yes".
            compassStartCaptures = (inbetweenPicturesCount > 0 && inbetweenPicturesCount < 5);
            if (compassState == CompassState.TIMEOUT) {
                compassStartCaptures = false;
            }
        } else {
            if (flash) {
                captureState = "flash";
                // The flash shot ends shake detection, so movement after it can no longer abort
                // the step.
                accelerometerNeeded = false;
                unregisterAnyListener();
            } else {
                captureState = "noflash";
            }
        }
        String finalCaptureStateFile = captureState;
        // The capture state passed here is the string that onPictureSaved later dispatches on.
        savePictureTask.execute(finalCaptureStateFile, (compassStartCaptures ? "yes" : "no"));

        // pictureTaken runs without waiting for the save; the saved flags set in onPictureSaved
        // are what the later steps wait for.
        pictureTaken();
    }

    /**
     * Dispatches on the capture state of a saved shot. The document states feed the flash joins
     * and the side states feed the portrait join. TIMEOUT ends the step with an error, and the
     * remaining case, CENTER, either updates the prompt or ends the step.
     */
    public void onPictureSaved(String captureStateFile) {
        String dtString = "Picture saved: " + captureStateFile;

        if (captureStateFile.equals("flash")) {
            flashPicSaved = true;
            checkIfFlashSavedAndCheckPicsDone();
        } else if (captureStateFile.equals("noflash")) {
            noFlashPicSaved = true;
            checkIfNoFlashPicSavedAndFlashTaken();
        } else if (captureStateFile.equals("LEFT")) {
            leftSaved = true;
            checkIfAllPortraitPicturesSaved();
        } else if (captureStateFile.equals("RIGHT")) {
            rightSaved = true;
            checkIfAllPortraitPicturesSaved();
        } else if (captureStateFile.equals("TIMEOUT")) {
            idme.gotoState = "unexpectedError";
            idme.contState = idme.gotoState;
            idme.done();
            finish();
        } else {
            // Only portrait mode "all" goes on after the center shot. For any other mode that
            // reaches this branch, the center portrait alone completes the step and the timeout is
            // cancelled.
            if (idme.portraitMode.equals("all")) {
                if (captureStateFile.equals("CENTER")) {
                    portraitSmallTextView.setText(idme.translations.get("idMe.liveliness.explanation2"));
                }
            } else {
                timeOutHandler.removeCallbacksAndMessages(null);
                idme.gotoState = "decideWhatsNext";
                idme.contState = idme.gotoState;
                idme.done();
                finish();
            }
        }
    }

    /**
     * The camera stops its preview after each shot, so the preview is restarted here with flash
     * on. The 400 ms wait before the flash shot is posted on countDownHandler and is therefore
     * cancelled by onPause.
     */
    private void setUpFlashAndTakePicture() {
        if (mCamera != null) {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            mCamera.setParameters(cameraParameters);

            mCamera.startPreview();
            countDownHandler.postDelayed(
                    new Runnable() {
                        public void run() {
                            takePicture();
                        }
                    }, 400);
        }

    }

    private void takePicture() {
        // Posts to the UI thread and names this activity as the JPEG callback, so every shot lands
        // in onPictureTaken.
        runOnUiThread(new Runnable() {
            public void run() {
                mCamera.takePicture(null, null, Camera1Activity.this);
            }
        });
    }

    void stopCamera() {
        // Setting mCamera to null lets initializeCamera open the camera again on the next resume
        // and makes setAutoFocus skip a released camera.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    void setAutoFocus() {
        // No camera: it could not be opened, the screen was left or both shots came within 500 ms.
        if (!stepName.equals("doCompassPortrait") && mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();

            List<String> modes = params.getSupportedFocusModes();
            // Only continuous picture focus is tried. A device without it keeps its default mode,
            // and a rejected parameter set is logged rather than thrown.
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                try {
                    mCamera.setParameters(params);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //endregion Camera

    private void createImageFile() {
        // Builds the file name from the step, the flash flag and the compass state. For example,
        // scanFirstDoc with flash gives Doc1Flash.jpg, and a LEFT portrait shot at count 3 gives
        // portraitLeft3.jpg.
        String fileName = "";

        if (stepName.equals("scanFirstDoc")) {
            if (flash) {
                fileName = "Doc1Flash.jpg";
            } else {
                fileName = "Doc1.jpg";
            }

        } else if (stepName.equals("scanSecondDoc")) {
            if (flash) {
                fileName = "Doc2Flash.jpg";
            } else {
                fileName = "Doc2.jpg";
            }

        } else if (stepName.equals("doCompassPortrait")) {
            String inbetweenString = "";
            // Counts 0 and 5 belong to the side shots themselves, so only counts 1 to 4 get a
            // numeric suffix; the side shot at count 5 reuses the plain side name.
            if (inbetweenPicturesCount != 0 && inbetweenPicturesCount != 5) {
                inbetweenString += inbetweenPicturesCount;
            }
            switch (compassState) {
                case CENTER:
                    fileName = "portraitBegin.jpg";
                    break;
                case LEFT:
                    fileName = "portraitLeft" + inbetweenString + ".jpg";
                    break;
                case RIGHT:
                    fileName = "portraitRight" + inbetweenString + ".jpg";
                    break;
                case TIMEOUT:
                    fileName = "portraitTimeout.jpg";
                    break;
            }
        }

        // The base64 copy sits next to the image with the same stem, for example Doc1.base64.
        String fileName64 = fileName.replace(".jpg", ".base64");

        mFile64 = new File(idme.documentsDirectory, fileName64);
        mFile = new File(idme.documentsDirectory, fileName);

        // The image record is appended before the picture is saved, so the step's images array
        // lists every shot taken, in order.
        try {
            JSONObject imageObject = new JSONObject();
            imageObject.put("name", fileName);
            imageObject.put("time", idme.getTimeString());
            imageObject.put("imagePath", mFile.getAbsolutePath());
            imageObject.put("base64Path", mFile64.getAbsolutePath());
            imagesArray.put(imageObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives four ticks before the shot: 4 s for documents at 1000 ms per tick and 2 s for the
     * portrait at 500 ms per tick. A running countdown is not restarted.
     */
    private void startCountdown() {
        if (countDownStarted) {
            return;
        }
        countDownStarted = true;
        countDown = 4;
        milis = 1000;
        if (stepName.equals("doCompassPortrait")) {
            milis = 500;
        }
        countDownHandler.postDelayed(countDownRunnable, milis);
    }

    private void stopCountDown() {
        // This also drops any other callback queued on countDownHandler, and it resets the overlay
        // to show no countdown.
        countDownHandler.removeCallbacksAndMessages(null);
        countDownStarted = false;
        countDown = 0;
        overlayView.setCountDown(countDown);
    }

    /**
     * Each tick decrements and redisplays the counter, then either captures at 0 or schedules the
     * next tick. Starting from 4, the ticks show 3, 2 and 1, and the fourth tick captures.
     */
    private void countDownOrCapture() {
        countDown--;
        overlayView.setCountDown(countDown);

        // Clearing the queue first keeps a long press during a running countdown from leaving an
        // extra tick behind.
        countDownHandler.removeCallbacksAndMessages(null);
        if (countDown == 0) {
            if (stepName.equals("doCompassPortrait")) {
                // The portrait step stops reading the accelerometer at its center shot; rotation
                // tracking takes over in pictureTaken.
                accelerometerNeeded = false;
                unregisterAnyListener();
            } else {
                //normally, if not taken because of shake
                nonFlashPictureTaken = true;
            }

            takePicture();
        } else {
            countDownHandler.postDelayed(countDownRunnable, milis);
        }
    }

    /**
     * Decides the next action after each shot, without waiting for its file to be saved.
     */
    private void pictureTaken() {
        if (stepName.equals("doCompassPortrait")) {
            // The timeout shot ends the step through onPictureSaved alone.
            if (compassState == CompassState.TIMEOUT) {
                return;
            }
            // With both sides captured the series is complete: the timer and rotation listener
            // stop, and no preview is restarted.
            if (leftCaptured && rightCaptured) {
                timeOutHandler.removeCallbacksAndMessages(null);
                vibrate();
                compassNeeded = false;
                unregisterAnyListener();
                try { jsonObject.put("originalImageWidth", originalHeight);
                    jsonObject.put("time", idme.getTimeString());
                } catch (JSONException e) { e.printStackTrace(); }
                overlayView.setCompassStateAndProgress(compassState, leftCaptured ? 90 : maxLeft, rightCaptured ? 90 : maxRight);
                return;
            } else if (!leftCaptured && !rightCaptured) {
                // Only the first portrait shot, with neither side captured, reaches here; it
                // starts the 18 s timeout and rotation tracking.
                startTimeOutTimer();

                compassNeeded = true;
                setUpGameRotationListener();
            } else {
                // With one side captured, the first such shot vibrates and refreshes the progress,
                // and every shot raises the count that sets the next intermediate threshold.
                if (inbetweenPicturesCount == 0) {
                    vibrate();
                    overlayView.setCompassStateAndProgress(compassState, leftCaptured ? 90 : maxLeft, rightCaptured ? 90 : maxRight);
                }
                inbetweenPicturesCount++;
            }
            takingPicture = false;
            mCamera.startPreview();         // must be started in anticipation of takePicture() being called.
        } else  {
            // For documents, the plain shot triggers the flash shot, and the flash shot closes the
            // camera and waits for the saves. Once movedBeforeFlash has ended the step, neither
            // branch runs.
            if (!flash && !movedBeforeFlash) {
                flash = true;
                setUpFlashAndTakePicture();

            } else if (flash && !movedBeforeFlash) {
                stopCamera();
                flashPicTaken = true;

                overlayView.showNoWhiteCross();
                progressBar.setVisibility(View.VISIBLE);
                // The plain file may already be saved, so the join is checked here as well as in
                // onPictureSaved.
                checkIfNoFlashPicSavedAndFlashTaken();
            }

        }
    }

    private void startTimeOutTimer() {
        // 18 seconds from the center shot to a forced final shot.
        timeOutHandler.postDelayed(timeOutRunnable, 1000 * 18);
    }

    private void timeOut() {
        // Stops rotation tracking and takes a last shot in TIMEOUT state. pictureTaken ignores
        // that shot, and onPictureSaved turns it into an unexpectedError result.
        idme.debug("Time out");
        timeOutHandler.removeCallbacksAndMessages(null);

        compassNeeded = false;
        unregisterAnyListener();
        compassState = CompassState.TIMEOUT;
        takePicture();
    }

    private void checkIfAllPortraitPicturesSaved() {
        // Reached after each side file is saved: the first save only updates the prompt, and the
        // second completes the step.
        if (leftSaved && rightSaved) {
            idme.callback.showImage("portraitBegin.jpg");

            idme.done();
            finish();
        } else {
            portraitSmallTextView.setText(idme.translations.get("idMe.liveliness.explanation3"));
        }
    }

    private void setUpGameRotationListener() {
        // Get an instance of the SensorManager
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        // Prefers the game rotation vector and falls back to the orientation sensor. With neither,
        // no listener is registered and the step then ends only through the timeout.
        Sensor rotV = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if(rotV == null){
            rotV = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);  // fall back to the orientation sensor if no game rotation vector is available
            if(rotV == null){
                return;
            }
        }

        sensorManager.registerListener(this,rotV,SensorManager.SENSOR_DELAY_NORMAL, 0);
    }

    private void setUpAccelerometerListener() {
        // Get an instance of the SensorManager
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        // Registers at game rate; with no accelerometer on the device, nothing is registered and
        // no countdown starts by itself.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if(accelerometer != null){
            sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_GAME, 0);
        }
    }

    private void setUpGyroscopeCapture() {
        // Only sets the flag; initializeCamera registers the listener when it opens the camera.
        accelerometerNeeded = true;
    }

    private void unregisterAnyListener() {
        // Unregisters this listener from every sensor at once, so callers clear the matching
        // needed flag first to keep onResume from registering it again.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    void directionReceived(float azimuth) {

        // The first five samples are dropped; the sixth becomes the reference direction and zeroes
        // the progress.
        if (firstDirection == -500) {
            if (ignore < 5) { 		// skip the first few samples
                ignore++;
                return;
            }
            vibrate();
            firstDirection = azimuth;

            // reset progress once the first samples have been skipped
            maxLeft = 0;
            maxRight = 0;
            overlayView.setCompassStateAndProgress(compassState, 0, 0);
            return;
        }

        // The difference is wrapped into -180 to 180 degrees. For example, a reference of 170 and
        // a reading of -170 give 340, which wraps to -20: a 20 degree turn to the right rather
        // than 340 to the left.
        float deltaAngle = firstDirection - azimuth;

        while (deltaAngle > 180) {
            deltaAngle -= 360;
        }
        while (deltaAngle < -180) {
            deltaAngle += 360;
        }
        // After a side shot, the reference is that side's direction, so turning toward the other
        // side first undoes about 12 degrees. The thresholds subtract this from the opposite
        // side's progress.
        float angleFrontThreshold = 0;
        if (compassState == CompassState.RIGHT) {
            angleFrontThreshold = 12;
        }

        float angleBackThreshold = 0;
        if (compassState == CompassState.LEFT) {
            angleBackThreshold = 12;
        }
        // Only the side that grew with this sample is updated; while the other side has no shot
        // yet, its progress drops to zero.
        float angleLeft = deltaAngle - angleFrontThreshold;
        if (angleLeft > maxLeft) {
            maxLeft = angleLeft;
            if (!rightCaptured) {
                maxRight = 0;
            }
            overlayView.setCompassStateAndProgress(compassState, leftCaptured ? 90 : maxLeft, rightCaptured ? 90 : maxRight);
        } else {
            float angleRight = (-deltaAngle - angleBackThreshold);
            if (angleRight > maxRight) {
                maxRight = angleRight;
                if (!leftCaptured) {
                    maxLeft = 0;
                }
                overlayView.setCompassStateAndProgress(compassState, leftCaptured ? 90 : maxLeft, rightCaptured ? 90 : maxRight);
            }
        }

        // intermediate pictures are taken every 4.8 degrees
        if (!takingPicture &&
                ((compassState == CompassState.CENTER && deltaAngle > 12) ||
                (compassState == CompassState.RIGHT && deltaAngle > inbetweenPicturesCount * 4.8f))
                ) {
            // Left shot: from CENTER past 12 degrees, or in RIGHT state past count × 4.8 degrees.
            // After a right side shot, intermediates fire at 4.8, 9.6, 14.4 and 19.2 degrees, and
            // the left side shot fires at 24.
            takingPicture = true;
            String dtString = "CAPTURE LEFT" + inbetweenPicturesCount;

            try {
                jsonObject.put("angleLeft", angleLeft);
            } catch (JSONException e) {}

            // Counts 0 and 5 are the side shots proper.
            if (inbetweenPicturesCount == 0 || inbetweenPicturesCount == maxInbetweenPictures) {
                leftCaptured = true;
            }

            // Moving to LEFT also resets the reference, so later angles are measured from where
            // the left shot was taken.
            if (compassState == CompassState.CENTER || inbetweenPicturesCount == maxInbetweenPictures) {
                compassState = CompassState.LEFT;
                firstDirection = azimuth;
                String directionString = "FIRST DIRECTION = " + firstDirection;
            }

            takePicture();
        } else if (!takingPicture &&
                ((compassState == CompassState.CENTER && deltaAngle < -12) ||
                (compassState == CompassState.LEFT && deltaAngle < -(inbetweenPicturesCount * 4.8f)))
                ) {
            // Mirror of the left case with negative angles; angleRight is recorded with the back
            // threshold added back.
            takingPicture = true;
            String dtString = "CAPTURE RIGHT" + inbetweenPicturesCount;

            try {
                jsonObject.put("angleRight", deltaAngle + angleBackThreshold);
            } catch (JSONException e) {}

            if (inbetweenPicturesCount == 0 || inbetweenPicturesCount == maxInbetweenPictures) {
                rightCaptured = true;
            }
            if (compassState == CompassState.CENTER || inbetweenPicturesCount == maxInbetweenPictures) {
                compassState = CompassState.RIGHT;
                firstDirection = azimuth;
                String directionString = "FIRST DIRECTION = " + firstDirection;
            }
            takePicture();
        }
    }

    //flash
    void movedBeforeFlash() {
        // Ends the document step when the phone moved between the plain and flash shots, with a
        // result state that names the document. The guard keeps further accelerometer events from
        // calling done() twice.
        if (!movedBeforeFlash) {
            movedBeforeFlash = true;
            accelerometerNeeded = false;
            unregisterAnyListener();
            idme.gotoState = stepName.equals("scanFirstDoc") ? "badFlashMovedFirst" : "badFlashMovedSecond";
            idme.contState = idme.gotoState;
            idme.done();
            finish();
        }
    }

    private void checkIfNoFlashPicSavedAndFlashTaken() {
        // Both orders are possible, so this join is checked from the flash-shot path and from the
        // plain file's save.
        if (noFlashPicSaved && flashPicTaken) {
            if (!movedBeforeFlash) {
                flashImageTaken();
            }
        }
    }

    private void flashImageTaken() {
        // Shows the plain image by dropping "Flash" from the flash file's name (Doc1Flash.jpg
        // becomes Doc1.jpg), then starts the quality check.
        try {
            jsonObject.put("originalImageWidth", originalHeight);
            jsonObject.put("time", idme.getTimeString());
            runOnUiThread(new Runnable() {
                public void run() {
                    idme.callback.showImage(mFile.getName().replace("Flash", ""));
                }
            });
            checkPics();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkPics() {          // comes after flash image taken
        // Judging by the keys written below, indexes 0 to 5 are the brightness min, max and
        // average and the red, green and blue averages, and index 6 is the Laplace deviation times
        // 10000.
        int[] dResultArray = ImageUtils.checkLight(idme.mainImage, idme.mainImageWidth, idme.mainImageHeight);
        String badLightString = null;
        String badLightId = "none";
        // The first matching rule wins, so glare outranks darkness and darkness outranks color
        // casts. For example, red 150, green 80 and blue 85 put red more than 60 above both
        // others, which gives too red.
        if (dResultArray[1] > 252) {
            badLightString = "glare? (4)";
            badLightId = "badLightFirstGlare";
        } else if (dResultArray[2] < 60) {
            badLightString = "almost black (5)";
            badLightId = "badLightFirstBlack";
        } else if (dResultArray[2] < 80) {
            badLightString = "too dark (6)";
            badLightId = "badLightFirstDark";
        } else if (dResultArray[0] > 70) {
            badLightString = "too few dark areas (7)";
            badLightId = "badLightFirstNoDark";
        } else if (dResultArray[3] > dResultArray[4] + 60 && dResultArray[3] > dResultArray[5] + 60) {
            badLightString = "too red (8)";
            badLightId = "badLightFirstRed";
        } else if (dResultArray[4] > dResultArray[3] + 60 && dResultArray[4] > dResultArray[5] + 60) {
            badLightString = "too green (9)";
            badLightId = "badLightFirstGreen";
        } else if (dResultArray[5] > dResultArray[3] + 60 && dResultArray[5] > dResultArray[4] + 60) {
            badLightString = "too blue (10)";
            badLightId = "badLightFirstBlue";
        }

        if (idme.flashImage == null) {
            // still loading, try again in 400ms
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            checkPics();
                        }
                    }, 400);
            return;
        }

        String dtString = "CheckPics: " + Arrays.toString(dResultArray);
        int promille = ImageUtils.checkFlashLight(idme.flashImage, idme.mainImageWidth, idme.mainImageHeight);            // per mille of very bright pixels

        // For example, a raw value of 300 gives 0.03, below the 0.035 limit for ID cards and the
        // 0.04 limit for other types, so the step is marked for bad sharpness.
        double sdevLaplace = (double) dResultArray[6] / 10000;

        String pictureHasntErrors;
        try {
            jsonObject.put("brightnessMin", dResultArray[0]);
            jsonObject.put("brightnessMax", dResultArray[1]);
            jsonObject.put("brightnessAvg", dResultArray[2]);
            jsonObject.put("redAvg", dResultArray[3]);
            jsonObject.put("greenAvg", dResultArray[4]);
            jsonObject.put("blueAvg", dResultArray[5]);
            jsonObject.put("sdevLaplace", sdevLaplace);
            jsonObject.put("promilleVeryBright", promille);
        } catch (JSONException e) {
            pictureHasntErrors = "JsonException in checkPics: " + e;
        }


        if (badLightString == null) {
            // check for automatic flash camera problem
            if (promille > 800) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        idme.callback.showImage(mFile.getName());		// show image unchanged
                    }
                });
                badLightString = "Flash image is almost white (79)";
                badLightId = "badLightFirstWhite";
            }
        }

        // A problem sets the result state, with First replaced by Second for the second document
        // (badLightFirstDark becomes badLightSecondDark). It also names the step to repeat and
        // sets contState to none. Light problems take precedence over sharpness, and with no
        // problem idme's states are left as they are.
        if (badLightString != null) {
            String dtString2 = "Bad light: " + badLightString;
            if (!stepName.equals("scanFirstDoc")) {
                idme.gotoState = badLightId.replace("First", "Second");
                idme.repeatState = "scanSecondDoc";
            } else {
                idme.gotoState = badLightId;
                idme.repeatState = "scanFirstDoc";
            }
            idme.contState = "none";
        } else if (sdevLaplace < (documentType == MRZScanner.DocumentType.ID ? 0.035f : 0.04f)) {
            if (!stepName.equals("scanFirstDoc")) {
                idme.gotoState = "badSharpnessSecond";
                idme.repeatState = "scanSecondDoc";
            } else {
                idme.gotoState = "badSharpnessFirst";
                idme.repeatState = "scanFirstDoc";
            }
            idme.contState = "none";
        }

        // The step still waits for the flash file's save before done() is called.
        checkPicsDone = true;
        checkIfFlashSavedAndCheckPicsDone();
    }

    private void checkIfFlashSavedAndCheckPicsDone() {
        if (flashPicSaved && checkPicsDone) {
            idme.done();
            finish();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { // must be here
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The accelerometer phase takes priority; rotation readings are used only once
        // accelerometerNeeded is cleared.
        if (accelerometerNeeded) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.length);
                if (overlayView != null) {
                    // Document steps expect the phone lying flat, with x and y near 0. Below 0.55
                    // on both starts the countdown and above 1.0 on either stops it; the gap keeps
                    // the countdown from flickering. After the plain shot, the same tilt limit
                    // aborts the step unless the shot came from a long press.
                    if (stepName.equals("scanFirstDoc") || stepName.equals("scanSecondDoc")) {
                        if (!nonFlashPictureTaken) {
                            overlayView.setSensorInfo(accelerometerReading[0], accelerometerReading[1]);
                        }
                        if (!nonFlashPictureTaken && !countDownStarted && Math.abs(accelerometerReading[0]) < 0.55 && Math.abs(accelerometerReading[1]) < 0.55) {
                            // phone level
                            startCountdown();
                        } else if (!nonFlashPictureTaken && countDownStarted && (Math.abs(accelerometerReading[0]) > 1.0 || Math.abs(accelerometerReading[1]) > 1.0)) {
                            // tilting phone stops countdown before picture is taken
                            stopCountDown();
                        } else if (!takenManually && nonFlashPictureTaken && (Math.abs(accelerometerReading[0]) > 1.0 || Math.abs(accelerometerReading[1]) > 1.0)) {
                            // tilting phone before flash
                            movedBeforeFlash();
                        }
                    } else {
                        // The portrait step expects the phone upright, with y near standard
                        // gravity: within 0.65 m/s² of it starts the countdown, and beyond 1.0
                        // stops it.
                        overlayView.setSensorInfo(accelerometerReading[0], accelerometerReading[1] - SensorManager.GRAVITY_EARTH);
                        if (!countDownStarted && Math.abs(accelerometerReading[1] - SensorManager.GRAVITY_EARTH) < 0.65) {
                            // phone upright
                            startCountdown();
                        } else if (countDownStarted && Math.abs(accelerometerReading[1] - SensorManager.GRAVITY_EARTH) > 1.0) {
                            // tilting phone stops countdown before picture is taken
                            stopCountDown();
                        }
                    }
                }
            }
        } else if (compassNeeded) {
            if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(mR , event.values);
                // Remapping X and Z gives angles for a phone held upright with the camera looking
                // ahead, not lying flat.
                SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X, SensorManager.AXIS_Z, mR);
                SensorManager.getOrientation(mR, orientationVals);
                orientationVals[0] = (float) Math.toDegrees(orientationVals[0]); //here we get the azimuth angle in degrees
                orientationVals[1] = (float) Math.toDegrees(orientationVals[1]); //here we get the pitch angle in degrees
                orientationVals[2] = (float) Math.toDegrees(orientationVals[2]); // roll angle in degrees, not used
                directionReceived(orientationVals[0]);
            }
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // The orientation sensor already reports the azimuth in degrees as its first
                // value.
                float azimuth = event.values[0];
                String dtString = "Azimuth: " + azimuth;
                directionReceived(azimuth);
            }

        }
    }

    private void vibrate() {
        // A 400 ms buzz marks the reference direction, the first side shot and the completion of
        // both sides.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(400);
    }
}
