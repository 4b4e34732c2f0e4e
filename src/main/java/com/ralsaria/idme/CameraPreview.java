/*
 * A SurfaceView that shows a camera preview and picks the preview and picture sizes for it. The
 * constructor sorts both supported size lists from largest to smallest area and records them in
 * the caller's JSON object. onMeasure picks a preview size near 4:3 and a picture size near that
 * preview's aspect ratio, records both choices and sizes the view. surfaceChanged applies those
 * choices to the camera and restarts the preview, so it relies on onMeasure having run first.
 */
package com.ralsaria.idme;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraPreview extends SurfaceView
        implements SurfaceHolder.Callback
{
    private JSONObject jsonObject;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Context mContext;
    private List<Camera.Size> mSupportedPreviewSizes;
    private List<Camera.Size> mSupportedPictureSizes;
    private Camera.Size mPreviewSize;
    private Camera.Size mPictureSize;

    private static final String TAG = "CameraPreview";


    public CameraPreview(Context context, Camera camera, JSONObject json)
    {
        super(context);
        mContext = context;
        jsonObject = json;
        mCamera = camera;

        mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        // Sorting by descending area makes the first matching size in each later search the
        // largest one. Example: 1920x1080 sorts before 1280x720 because 2073600 exceeds 921600.
        Collections.sort(mSupportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(final Camera.Size l, final Camera.Size r) {
                return (r.width * r.height) - (l.width * l.height);
            }
        });

        mSupportedPictureSizes = mCamera.getParameters().getSupportedPictureSizes();
        Collections.sort(mSupportedPictureSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(final Camera.Size l, final Camera.Size r) {
                return (r.width * r.height) - (l.width * l.height);
            }
        });

        ArrayList<String> jsonPrevSizes = new ArrayList<String>();
        ArrayList<String> jsonPictSizes = new ArrayList<String>();

        // Each size becomes a "width-height" string such as "1280-720", kept in the same
        // descending order.
        for(Camera.Size sz: mSupportedPreviewSizes)
            jsonPrevSizes.add(sz.width + "-" + sz.height);

        for(Camera.Size sz: mSupportedPictureSizes)
            jsonPictSizes.add(sz.width + "-" + sz.height);

        try{
            json.put("availablePreviewSizes", jsonPrevSizes);
            json.put("availablePictureSizes", jsonPictSizes);
        } catch (JSONException ex){
            String msg = "JSONException: " + ex.getMessage();
        }

        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns the first, and so the largest, size whose ratio is within 0.1 of w/h, and falls back
     * to the largest size overall. Example: for a 1280x960 preview the target is 1.333, so
     * 1600x1200 (1.333) matches while 1920x1080 (1.778) is skipped.
     */
    private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            optimalSize = size;
            break;
        }

        if (optimalSize == null) {
            optimalSize = sizes.get(0);
        }
        return optimalSize;
    }

    /**
     * Takes the largest size within 0.1 of 4:3. If none matches, or the match's height is below h,
     * it instead takes the size whose height is nearest h, keeping the earlier and larger one on
     * ties. Example: with h of 1080 and a 4:3 match at 1280x960, 960 is below 1080, so the
     * fallback runs.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) 4/3;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            optimalSize = size;
            break;
        }

        if (optimalSize == null || optimalSize.height < h) {
            // No size matches the aspect ratio or the match is too small: take the closest height
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        String msg = "New optimal size: w:" + optimalSize.width + ";h:" + optimalSize.height;
        return optimalSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int width = resolveSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        if (mSupportedPreviewSizes != null)
        {
            // The measured view width is passed as the target height because surfaceChanged
            // rotates the display 90 degrees. After that rotation, the camera's height runs along
            // the view's width.
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width);
            String previewMsg = "Taken Preview Size: " + mPreviewSize.height + " : " + mPreviewSize.width;

            mPictureSize = getOptimalPictureSize(mSupportedPictureSizes,mPreviewSize.width, mPreviewSize.height);
            String pictureMsg = "Taken Picture Size: " + mPictureSize.height + " : " + mPictureSize.width;

            try{
                jsonObject.put("chosenPreviewSize", mPreviewSize.width + "-" + mPreviewSize.height);
                jsonObject.put("chosenPictureSize", mPictureSize.width + "-" + mPictureSize.height);
            } catch (JSONException ex){
                String msg = "Exception while saving chosenSizes: " + ex.getMessage();
            }
        }
        if (mPreviewSize != null) {
            // Width and height are swapped for the same rotation. The ratio is always the long
            // side over the short side, so the measured height is at least the width. Example: a
            // 1280x960 preview in a 1080-pixel-wide view gives a ratio of 1.333 and a height of
            // 1440.
            final int previewWidth = mPreviewSize.height;
            final int previewHeight = mPreviewSize.width;

            float ratio = 0;

            if (previewWidth >= previewHeight)
            {
                ratio = (float) previewWidth / previewHeight;
            }
            else
            {
                ratio = (float) previewHeight / previewWidth;
            }
            setMeasuredDimension(width, (int) (width * ratio));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        String msg = "surfaceChanged => w=" + w + ", h=" + h;

        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or
        // reformatting it.
        if (mHolder.getSurface() == null)
        {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try
        {
            mCamera.stopPreview();
        } catch (Exception e)
        {
            // ignore: tried to stop a non-existent preview
        }

        // set preview size and make any resize, rotate or
        // reformatting changes here
        // start preview with new settings
        try
        {
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            params.setPictureSize(mPictureSize.width, mPictureSize.height);
            mCamera.setParameters(params);
            // The fixed 90-degree orientation shows the camera image in portrait, which is what
            // onMeasure's swapped dimensions assume.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        }
        catch (Exception e)
        {
            msg = "Error starting camera preview: " + e.getMessage();
            Log.e(TAG, msg, e);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
