/*
 * A TextureView that owns one android.hardware.Camera and drives photo, video and two-frame
 * panorama capture on it. The camera opens when the view's texture becomes available and is
 * released when the texture is destroyed. Opening loads per-camera settings from preferences,
 * picks the largest picture and video sizes when none are stored, and sizes both the view and the
 * preview to the chosen aspect class. It then starts the preview with an OpenCV tracking callback.
 * Captured JPEGs, snapshots and recorded clips are written under MediaStoreHelper's save path and
 * registered in MediaStore by AsyncTasks, and several clips are appended into one MP4. Most public
 * methods use the camera without a null check, so they need it open.
 */
package com.lanrivel.gimbal.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.coremedia.iso.boxes.Container;
import com.lanrivel.gimbal.OpenCvLoad;
import com.lanrivel.gimbal.TrackIntentService;
import com.lanrivel.gimbal.download.MediaStoreHelper;
import com.lanrivel.gimbal.download.PreferenceHelper;
import com.lanrivel.gimbal.update.FaceDetectCallback;
import com.lanrivel.gimbal.update.PhotoListener;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CameraPreview extends TextureView {
    /**
     * Used for system services, preference reads and writes, and the content resolver that the
     * save tasks insert into.
     */
    private Context context;
    private Camera camera = null;
    /**
     * Passed to Camera.open. Value 0 selects the "back_" preference keys and any other value
     * selects "front_". Focus methods skip index 1, and autofocus and mirroring compare it with
     * CAMERA_FACING_BACK.
     */
    private int cameraIndex = 0;
    private MediaRecorder recorder;
    /**
     * One output path per recording segment started. stopRecording merges them when there is more
     * than one, then clears the list.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * File name of the latest segment. It becomes the MediaStore title when a recording has a
     * single segment.
     */
    private String videoName;

    /**
     * Filled by parseIsoSettings from the flattened parameters, and also preloaded from
     * preferences in getSetting.
     */
    private boolean isoSupported = false;
    private String[] isoValues;
    private String isoKey;
    /**
     * Index into isoValues, applied under isoKey when the camera opens.
     */
    private int isoIndex = 0;
    private int exposureCompensation;
    /**
     * Values 0 to 4 map to white-balance presets in applyWhiteBalance. Any other value leaves the
     * camera's setting untouched.
     */
    private int whiteBalanceMode;

    /**
     * Last position written by applyGpsData. The JPEG and bitmap save tasks copy it into the
     * MediaStore row when gpsEnabled is true.
     */
    private double latitude = 0;
    private double longitude = 0;

    private PhotoListener pictureListener = null;
    /**
     * Cleared by takePicture and set again only after the picture callback restarts the preview.
     * While false, new pictures, snapshots and focus requests are ignored.
     */
    private boolean ready = true;
    /**
     * Real display size in pixels, read once in the constructor and used by configurePreviewSize
     * to width the view.
     */
    private int screenWidth;
    private int screenHeight;

    private FocusCallback autoFocusCallback;
    private FocusMoveCallback focusMoveCallback;
    private com.lanrivel.gimbal.update.FocusCallback focusListener = null;

    /**
     * Chooses the continuous focus mode at open, which size list sets the aspect class, and
     * whether picture data is saved or kept for a panorama.
     */
    private CaptureMode mode = CaptureMode.PHOTO;
    private boolean faceDetecting = false;
    /**
     * Set by lockAutoFocus and cleared by focusAt. While set, resetFocus does nothing, so a locked
     * focus point survives.
     */
    private boolean focusLocked = false;
    private FaceDetectCallback faceListener;

    /**
     * Static, so it is shared by every instance. Preview frames are processed only while it is
     * true, and the tracking callback sets it false after handing off a frame.
     */
    public static boolean trackingEnabled = true;
    /**
     * trackingActive turns frame processing on. trackingInit makes the next processed frame
     * initialize the tracker instead of being sent to the service.
     */
    private boolean trackingActive = false;
    private boolean trackingInit = false;
    /**
     * Holds left, top, right and bottom in the order setTrackingRect receives them, passed
     * unchanged to KcfTrackerInit.
     */
    private int[] trackRect = new int[4];

    /**
     * Decoded panorama shots waiting for stitching. PanoramaTask copies their native addresses and
     * then clears the list.
     */
    private ArrayList<Mat> panoFrames = new ArrayList<>();

    /**
     * Indexes into the supported picture list and into the video list (or the preview list when
     * the camera reports no video sizes). -1 means the largest entry is picked at the next open.
     */
    private int photoSizeIndex = -1, videoSizeIndex = -1;

    private boolean gpsEnabled = false;
    private boolean videoStabilization = false;
    private boolean muted = false;
    /**
     * Degrees from the last takePicture or startRecording call. It sets the orientation hint and
     * picks the mirror axis for front-camera saves.
     */
    private int rotation;

    /**
     * Reads the full display size, including system bars, and registers a surface listener so the
     * camera opens only once a texture exists.
     */
    public CameraPreview(Context context) {
        super(context);
        this.context = context;
        Point size = new Point();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        setSurfaceTextureListener(new SurfaceListener());

        autoFocusCallback = new FocusCallback();
        focusMoveCallback = new FocusMoveCallback();
    }

    /**
     * Ties the camera's lifetime to the texture. Returning false from onSurfaceTextureDestroyed
     * means the view does not release the SurfaceTexture itself.
     */
    public class SurfaceListener implements SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            setCameraRunning(true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            setCameraRunning(false);
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * Aspect classes used by configurePreviewSize. Width over height below 1.2 is RATIO_1_1, 1.2
     * up to but not including 1.6 is RATIO_4_3, and anything larger is RATIO_16_9.
     */
    public enum AspectRatio {
        RATIO_16_9,
        RATIO_4_3,
        RATIO_1_1
    }

    public enum CaptureMode {
        PHOTO,
        VIDEO,
        PANO
    }

    /**
     * Applies the JPEG rotation and flash mode, then captures. A parameter rejection is only
     * logged and capture still goes ahead. Does nothing while a previous picture is still in
     * flight.
     */
    public void takePicture(int rotation, String flashMode) {
        if (ready) {
            Camera.Parameters parameters = camera.getParameters();
            this.rotation = rotation;
            parameters.setRotation(rotation);
            parameters.setFlashMode(flashMode);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When muted, no shutter callback is passed.
            if (!muted) {
                camera.takePicture(shutterCallback, null, pictureCallback);
            } else {
                camera.takePicture(null, null, pictureCallback);
            }
            // Cleared after the capture request so overlapping calls are dropped until
            // pictureCallback restarts the preview.
            ready = false;
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Saves the current texture contents through getBitmap instead of capturing through the
     * camera. It reads ready but never changes it, so snapshots can repeat freely.
     */
    public void takeSnapshot() {
        if (ready) {
            Bitmap bitmap = getBitmap();
            if (bitmap != null) {
                new BitmapSaveTask().execute(new Bitmap[]{bitmap});
            }
        }
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    /**
     * Receives the JPEG from takePicture. In panorama mode the data is kept as a frame, otherwise
     * it is written to disk on a background task. The flash is then switched off and the preview
     * restarted, because a capture stops it.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null) {
                if (mode != CaptureMode.PANO) {
                    new JpegSaveTask().execute(new byte[][]{data});
                } else {
                    addPanoFrame(data);
                }
            }
            setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            // Restart camera preview
            try {
                CameraPreview.this.camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                // If the preview cannot restart, ready stays false and later capture and focus
                // calls stay blocked.
                return;
            }
            ready = true;
        }
    };

    public void setTakePictureListener(PhotoListener l) {
        pictureListener = l;
    }

    public int getCameraIndex() {
        return cameraIndex;
    }

    /**
     * Closes the current camera before moving to the next index, so the reopen reads the new
     * camera's settings. With two cameras the index goes 0, 1, 0.
     */
    public void switchCamera() {
        setCameraRunning(false);
        cameraIndex = ++cameraIndex % Camera.getNumberOfCameras();
        setCameraRunning(true);
    }

    /**
     * Needs an open camera. A rejected mode throws from setParameters, and nothing here catches
     * it.
     */
    public void setFlashMode(String flashMode) {
        //flash control
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }

    public String getFlashMode() {
        Camera.Parameters parameters = camera.getParameters();
        return parameters.getFlashMode();
    }

    /**
     * Needs a value between 0 and getMaxZoom.
     */
    public void smoothZoomTo(int value) {
        camera.startSmoothZoom(value);
    }
    /**
     * A rejected zoom value is logged and the zoom stays where it was.
     */
    public void setZoom(int value) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(value);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isSmoothZoomSupported() {
        return camera.getParameters().isSmoothZoomSupported();
    }

    public int getZoom() {
        return camera.getParameters().getZoom();
    }

    public int getMaxZoom() {
        return camera.getParameters().getMaxZoom();
    }

    public String getSceneMode() {
        return camera.getParameters().getSceneMode();
    }

    /**
     * Modes that the camera does not list are ignored silently.
     */
    public void setSceneMode(String mode) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters != null) {
            if (parameters.getSupportedSceneModes().contains(mode)) {
                parameters.setSceneMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Null until parseIsoSettings finds a matching entry in the camera parameters.
     */
    public String[] getISOValues() {
        return isoValues;
    }
    public boolean isIsoSupported() {
        return isoSupported;
    }

    public List<Camera.Size> getSupportedPictureSizes() {
        return camera.getParameters().getSupportedPictureSizes();
    }

    /**
     * Falls back to preview sizes when the camera has no separate video sizes. This is the same
     * list that videoSizeIndex indexes when recording.
     */
    public List<Camera.Size> getSupportedVideoSizes() {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> videoSizes;
        if (params.getSupportedVideoSizes() != null) {
            videoSizes = params.getSupportedVideoSizes();
        } else {
            videoSizes = params.getSupportedPreviewSizes();
        }
        return videoSizes;
    }

    /**
     * Takes view pixel coordinates and focuses and meters on a 300-unit square there. Camera areas
     * span -1000 to 1000, so the square covers 15 percent of each axis. It is skipped while a
     * picture is in flight and for camera index 1. Autofocus is cancelled before it restarts, and
     * the focus lock is released.
     */
    public void focusAt(float x, float y) {
        if (null != camera && ready && cameraIndex != 1) {
            Camera.Parameters parameters = camera.getParameters();
            int focusSize = 300;
            Rect focusRect = toFocusRect(x, y, focusSize);
            parameters = applyFocusArea(parameters, focusRect);
            parameters = applyMeteringArea(parameters, focusRect);
            camera.setParameters(parameters);
            camera.cancelAutoFocus();
            camera.autoFocus(autoFocusCallback);
            focusLocked = false;
        }
    }

    /**
     * Moves focus back to a centered square and meters on the whole frame. It does nothing while
     * focus is locked, while faces are being detected, or for camera index 1.
     */
    public void resetFocus() {
        if (camera != null && ready && !focusLocked && !isFaceDetecting() && cameraIndex != 1) {
            Camera.Parameters parameters;
            try {
                parameters = camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            int focusSize = 300;
            Rect focusRect = toFocusRect(getWidth() / 2, getHeight() / 2, focusSize);
            parameters = applyFocusArea(parameters, focusRect);
            // The full -1000 to 1000 range covers the whole sensor in camera area coordinates.
            parameters = applyMeteringArea(parameters, new Rect(-1000, -1000, 1000, 1000));
            camera.setParameters(parameters);
        }
    }

    /**
     * Runs one autofocus pass at the current focus area and marks focus as locked, so resetFocus
     * leaves it alone.
     */
    public void lockAutoFocus() {
        if (null != camera && ready && !faceDetecting && cameraIndex != 1) {
            camera.cancelAutoFocus();
            camera.autoFocus(autoFocusCallback);
            focusLocked = true;
        }
    }

    public CaptureMode getMode() {
        return mode;
    }

    /**
     * The preview is stopped so the preview size can change for the new mode's aspect class, then
     * restarted. The face-detection flag is cleared at the same time.
     */
    public void setMode(CaptureMode mode) {
        this.mode = mode;

        if (camera != null) {
            camera.stopPreview();
            Camera.Parameters parameters = camera.getParameters();
            parameters = configurePreviewSize(parameters);
            camera.setParameters(parameters);
            try {
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            faceDetecting = false;
        }
    }

    public boolean isFaceDetecting() {
        return faceDetecting;
    }

    /**
     * The flag changes even when the camera reports zero detectable faces, and in that case no
     * detection is started or stopped. Autofocus is cancelled before detection toggles.
     */
    public void setFaceDetection(boolean on) {
        if (on != faceDetecting) {
            faceDetecting = on;
            int maxNumDetectedFaces = camera.getParameters().getMaxNumDetectedFaces();
            if (maxNumDetectedFaces != 0) {
                camera.cancelAutoFocus();
                if (on) {
                    camera.setFaceDetectionListener(new FaceDetectionCallback());
                    camera.startFaceDetection();
                } else {
                    camera.setFaceDetectionListener(null);
                    camera.stopFaceDetection();
                }
            }
        }
    }

    public boolean isTracking() {
        return trackingActive;
    }

    /**
     * Stores the box in the camera frame's coordinates as given. The next processed preview frame
     * initializes the tracker with it.
     */
    public void setTrackingRect(int left, int top, int right, int buttom) {
        trackRect[0] = left;
        trackRect[1] = top;
        trackRect[2] = right;
        trackRect[3] = buttom;
        trackingActive = true;
        trackingInit = true;
    }

    public void clearTrackingRect() {
        trackingActive = false;
        trackingInit = false;
    }

    /**
     * Decodes the JPEG into a bitmap, copies it into an OpenCV Mat and swaps the red and blue
     * channel order. The bitmap is recycled once copied.
     */
    private void addPanoFrame(byte[] data) {
        Camera.Size size = camera.getParameters().getPictureSize();
        Mat currentFrame = new Mat(size.width, size.height, CvType.CV_8UC3);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Utils.bitmapToMat(bitmap, currentFrame);
        Imgproc.cvtColor(currentFrame, currentFrame, Imgproc.COLOR_BGR2RGB);
        bitmap.recycle();
        panoFrames.add(currentFrame);
        // Stitching starts exactly when the second frame arrives. The task empties the list, so a
        // third shot begins a new pair.
        if (panoFrames.size() == 2) {
            new PanoramaTask().execute(new String[0]);
        }
    }

    /**
     * Uses the last GPS fix and falls back to the network provider. With no fix at all the
     * parameters come back unchanged. The timestamp starts as the current time in seconds and is
     * replaced by the fix time when that is nonzero.
     */
    private Camera.Parameters applyGpsData(Camera.Parameters parameters) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location loc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) {
            loc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (loc != null) {
            parameters.removeGpsData();
            parameters.setGpsTimestamp(System.currentTimeMillis() / 1000);
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            // A position of exactly 0,0 is treated as no position, so only the timestamp is
            // written. The latitude and longitude fields are still updated to zero.
            boolean hasLatLon = (latitude != 0.0d) || (longitude != 0.0d);
            if (hasLatLon) {
                parameters.setGpsLatitude(latitude);
                parameters.setGpsLongitude(longitude);
                parameters.setGpsProcessingMethod(loc.getProvider().toUpperCase());
                if (loc.hasAltitude()) {
                    parameters.setGpsAltitude(loc.getAltitude());
                } else {
                    parameters.setGpsAltitude(0);
                }
                if (loc.getTime() != 0) {
                    parameters.setGpsTimestamp(loc.getTime() / 1000);
                }
            }
        }
        return parameters;
    }

    /**
     * Sizes the view to the aspect of the selected photo size, or of the video size in VIDEO mode,
     * then picks the largest preview size in the same aspect class. The layout params must be
     * FrameLayout params.
     */
    private Camera.Parameters configurePreviewSize(Camera.Parameters parameters) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        Camera.Size previewMaxSize = parameters.getSupportedPreviewSizes().get(0);
        // Starting from 0 by 0 lets the first matching size win the comparison below.
        previewMaxSize.width = 0;
        previewMaxSize.height = 0;

        float scale;
        if (mode == CaptureMode.VIDEO) {
            if (parameters.getSupportedVideoSizes() != null) {
                scale = (float)parameters.getSupportedVideoSizes().get(videoSizeIndex).width / (float)parameters.getSupportedVideoSizes().get(videoSizeIndex).height;
            } else {
                scale = (float)parameters.getSupportedPreviewSizes().get(videoSizeIndex).width / (float)parameters.getSupportedPreviewSizes().get(videoSizeIndex).height;
            }
        } else {
            scale = (float)parameters.getSupportedPictureSizes().get(photoSizeIndex).width / (float)parameters.getSupportedPictureSizes().get(photoSizeIndex).height;
        }

        AspectRatio ratio;
        // For example, 4000 by 3000 gives 1.333, which is RATIO_4_3. With screenHeight 1080 the
        // view becomes 1440 pixels wide and aligned to the start. A ratio of 1.778 (16:9) fills
        // the screen width instead.
        if (scale >= 1.2f && scale < 1.6f) {
            ratio = AspectRatio.RATIO_4_3;
            layoutParams.width = (int) (screenHeight * scale);
            layoutParams.gravity = Gravity.START;
        } else if (scale < 1.2f) {
            ratio = AspectRatio.RATIO_1_1;
            layoutParams.width = (int) (screenHeight * scale);
            layoutParams.gravity = Gravity.CENTER;
        } else {
            ratio = AspectRatio.RATIO_16_9;
            layoutParams.width = screenWidth;
            layoutParams.gravity = Gravity.START;
        }
        setLayoutParams(layoutParams);
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            AspectRatio sizeRatio;
            float sizeScale = (float)size.width / (float)size.height;

            if (sizeScale >= 1.2f && sizeScale < 1.6f) {
                sizeRatio = AspectRatio.RATIO_4_3;
            } else if (sizeScale < 1.2f) {
                sizeRatio = AspectRatio.RATIO_1_1;
            } else {
                sizeRatio = AspectRatio.RATIO_16_9;
            }

            if (sizeRatio == ratio) {
                // Size is ranked by width plus height, so 1920 by 1080 (3000) beats 1280 by 720
                // (2000).
                int wh = previewMaxSize.width + previewMaxSize.height;
                if (size.width + size.height > wh) {
                    previewMaxSize = size;
                }
            }
        }
        // If no preview size shares the aspect class, the camera keeps its current preview size.
        if (previewMaxSize.width != 0) {
            parameters.setPreviewSize(previewMaxSize.width, previewMaxSize.height);
        }

        return parameters;
    }

    /**
     * Sets a single area at the maximum weight of 1000, and only when the camera supports metering
     * areas.
     */
    private Camera.Parameters applyMeteringArea(Camera.Parameters parameters, Rect meteringRect) {
        if (parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
            parameters.setMeteringAreas(meteringAreas);
        }
        return parameters;
    }

    /**
     * Same pattern as applyMeteringArea, but for focus areas.
     */
    private Camera.Parameters applyFocusArea(Camera.Parameters parameters, Rect focusRect) {
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            focusAreas.add(new Camera.Area(focusRect, 1000));
            parameters.setFocusAreas(focusAreas);
        }
        return parameters;
    }

    /**
     * Opening happens only when no camera is held and the texture exists. getSetting must run
     * first because it sets the size indexes and exposure values used below. If Camera.open fails,
     * camera stays null and nothing else runs.
     */
    public void setCameraRunning(boolean run) {
        if (run) {
            if (camera == null) {
                if (isAvailable()) {
                    getSetting();
                    try {
                        camera = Camera.open(cameraIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (camera != null) {
                        Camera.Parameters parameters = camera.getParameters();

                        // PHOTO mode uses continuous-picture focus, and both VIDEO and PANO use
                        // continuous-video focus, each only when the camera lists it.
                        if (mode == CaptureMode.PHOTO) {
                            if (parameters.getFocusMode() != null) {
                                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                }
                            }
                        } else {
                            if (parameters.getFocusMode() != null) {
                                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                }
                            }
                        }
                        parameters.setPictureFormat(ImageFormat.JPEG);

                        // Picks the largest picture size by width plus height. For example, 4608
                        // by 2592 (7200) beats 4000 by 3000 (7000), and a tie keeps the earlier
                        // entry.
                        if (photoSizeIndex == -1) {
                            Camera.Size pictureMaxSize = parameters.getSupportedPictureSizes().get(0);
                            int largestIndex = 0;
                            for (int i = 0; i < parameters.getSupportedPictureSizes().size(); i++) {
                                Camera.Size currentSize = parameters.getSupportedPictureSizes().get(i);
                                int wh = pictureMaxSize.width + pictureMaxSize.height;
                                if (currentSize.width + currentSize.height > wh) {
                                    pictureMaxSize = currentSize;
                                    largestIndex = i;
                                }
                            }
                            photoSizeIndex = largestIndex;
                            parameters.setPictureSize(pictureMaxSize.width, pictureMaxSize.height);
                        } else {
                            Camera.Size pictureMaxSize = parameters.getSupportedPictureSizes().get(photoSizeIndex);
                            parameters.setPictureSize(pictureMaxSize.width, pictureMaxSize.height);
                        }

                        // Same largest-size search for video, over preview sizes when the camera
                        // lists no video sizes.
                        if (videoSizeIndex == -1) {
                            int largestIndex;
                            Camera.Size videoMaxSize;
                            if (parameters.getSupportedVideoSizes() != null) {
                                videoMaxSize = parameters.getSupportedVideoSizes().get(0);
                                largestIndex = 0;
                                for (int i = 0; i < parameters.getSupportedVideoSizes().size(); i++) {
                                    Camera.Size currentSize = parameters.getSupportedVideoSizes().get(i);
                                    int wh = videoMaxSize.width + videoMaxSize.height;
                                    if (currentSize.width + currentSize.height > wh) {
                                        videoMaxSize = currentSize;
                                        largestIndex = i;
                                    }
                                }
                            } else {
                                videoMaxSize = parameters.getSupportedPreviewSizes().get(0);
                                largestIndex = 0;
                                for (int i = 0; i < parameters.getSupportedPreviewSizes().size(); i++) {
                                    Camera.Size currentSize = parameters.getSupportedPreviewSizes().get(i);
                                    int wh = videoMaxSize.width + videoMaxSize.height;
                                    if (currentSize.width + currentSize.height > wh) {
                                        videoMaxSize = currentSize;
                                        largestIndex = i;
                                    }
                                }
                            }
                            videoSizeIndex = largestIndex;
                        }

                        // Must come after both indexes are set, because it reads the selected
                        // photo or video size.
                        parameters = configurePreviewSize(parameters);
                        if (gpsEnabled) {
                            parameters = applyGpsData(parameters);
                        } else {
                            parameters.removeGpsData();
                        }

                        int focusSize = 300;
                        Rect focusRect = toFocusRect(getWidth() / 2, getHeight() / 2, focusSize);
                        parameters = applyFocusArea(parameters, focusRect);
                        parameters = applyMeteringArea(parameters, new Rect(-1000, -1000, 1000, 1000));
                        // Reading the ISO list here keeps isoKey and isoValues in line with the
                        // open camera before isoIndex is applied.
                        parseIsoSettings(parameters);
                        if (isoSupported) {
                            parameters.set(isoKey, isoValues[isoIndex]);
                        }
                        parameters = applyWhiteBalance(parameters);
                        parameters.setExposureCompensation(exposureCompensation);
                        camera.setParameters(parameters);

                        try {
                            // The preview has to be attached to the view's texture before
                            // startPreview, or no frames reach the screen.
                            camera.setPreviewTexture(getSurfaceTexture());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Camera.Size size = parameters.getPreviewSize();
                        // The tracking buffers are sized from the preview size just configured,
                        // which must match the frames delivered.
                        camera.setPreviewCallback(new TrackingPreviewCallback(size.width, size.height));
                        camera.startPreview();
                        // Autofocus and focus-move callbacks are started only when the index
                        // equals CAMERA_FACING_BACK.
                        if (cameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            camera.autoFocus(autoFocusCallback);
                            camera.setAutoFocusMoveCallback(focusMoveCallback);
                        }
                        // Persists the size indexes, which may have been picked just now, off the
                        // UI thread.
                        new Thread() {
                            @Override
                            public void run() {
                                saveSettings();
                            }
                        }.start();
                    }
                }
            }
        } else {
            // The preview callback is removed before release so no frame reaches the tracker
            // afterwards. The face and tracking flags are reset so they do not carry over to the
            // next open.
            if (camera != null) {
                faceDetecting = false;
                trackingActive = false;
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * flatten gives "key=value" pairs joined by ";". An entry containing both "iso" and "values",
     * such as "iso-values=auto,100,200", supplies the list. Any other entry containing "iso"
     * supplies the key name. Later matches overwrite earlier ones, and isoSupported is never
     * cleared here.
     */
    private void parseIsoSettings(Camera.Parameters params) {
        String parameterFlat = params.flatten();
        String[] parameterSplit = parameterFlat.split(";");
        for (String s : parameterSplit) {
            if (s.contains("iso") && s.contains("values")) {
                isoValues = s.split("=")[1].split(",");
                isoSupported = true;
            } else if (s.contains("iso")) {
                isoKey = s.split("=")[0];
            }
        }
    }

    private Camera.Parameters applyWhiteBalance(Camera.Parameters parameters) {
        switch (whiteBalanceMode) {
            case 0:
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                break;
            case 1:
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                break;
            case 2:
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                break;
            case 3:
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                break;
            case 4:
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                break;
        }
        return parameters;
    }

    /**
     * Appends a new timestamped segment path before setup, and removes it again if prepare or
     * start fails. The camera is unlocked so MediaRecorder can use it. Sources must be set before
     * setProfile, and setVideoSize after it, so the chosen size replaces the profile's size.
     * Returns whether recording started.
     */
    public boolean startRecording(int rotation) {
        String savePath = MediaStoreHelper.getSavePath();
        videoName = System.currentTimeMillis() + ".mp4";
        videoPaths.add(savePath + "/" + videoName);
        this.rotation = rotation;

        if (recorder == null) {
            recorder = new MediaRecorder();
        } else {
            recorder.reset();
        }

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Camera.Size recordSize;
        if (parameters.getSupportedVideoSizes() != null) {
            recordSize = parameters.getSupportedVideoSizes().get(videoSizeIndex);
        } else {
            recordSize = parameters.getSupportedPreviewSizes().get(videoSizeIndex);
        }
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(videoStabilization);
        }
        camera.setParameters(parameters);
        camera.unlock();
        recorder.setCamera(camera);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        recorder.setVideoSize(recordSize.width, recordSize.height);
        // The front camera's hint is mirrored, so rotation 90 becomes 270 and 0 stays 0.
        if (cameraIndex == 0) {
            recorder.setOrientationHint(rotation);
        } else {
            recorder.setOrientationHint((360 - rotation) % 360);
        }

        // mkdir creates only the last folder level of the save path.
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdir();
        }

        recorder.setOutputFile(videoPaths.get(videoPaths.size() - 1));
        try {
            recorder.prepare();
            recorder.start();
            camera.reconnect();
            // Tracked frames come from the preview, whatever size is recorded.
            Camera.Size previewSize = parameters.getPreviewSize();
            camera.setPreviewCallback(new TrackingPreviewCallback(previewSize.width, previewSize.height));
            return true;
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            camera.lock();
            videoPaths.remove(videoPaths.size() - 1);
            return false;
        }
    }

    /**
     * Finalizes the current segment. If stop throws, every listed segment path is discarded
     * without registering it. One segment is registered with its duration straight away. Several
     * segments are handed to VideoMergeTask, which registers the joined file and notifies the
     * listener. Returns false when no recorder exists or stopping fails.
     */
    public boolean stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
                camera.lock();
                videoPaths.clear();
                return false;
            }
            camera.lock();
            if (videoPaths.size() > 1) {
                String [] mergingList = new String[videoPaths.size()];
                for (int i = 0; i < videoPaths.size(); i++) {
                    mergingList[i] = videoPaths.get(i);
                }
                new VideoMergeTask().execute(new String[][]{mergingList});
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, videoPaths.get(0));
                values.put(MediaStore.Video.Media.TITLE, videoName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoName);
                values.put(MediaStore.Video.VideoColumns.DURATION, getVideoDuration(videoPaths.get(0)));
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                // The listener receives the current preview frame as the capture's thumbnail.
                if (pictureListener != null) {
                    pictureListener.onPhotoTaken(getBitmap());
                }
            }
            videoPaths.clear();
            return true;
        }
        return false;
    }

    /**
     * Stops and releases without registering anything. videoPaths is left as it is, so the segment
     * just closed is still listed for the next stopRecording.
     */
    public void abortRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            camera.lock();
        }
    }

    /**
     * Same setup as startRecording but with the default video and audio sources, the rotation
     * stored by the last capture, and no result. On failure the recorder is only released and
     * nulled.
     */
    public void startPlainRecording() {
        String savePath = MediaStoreHelper.getSavePath();
        videoName = System.currentTimeMillis() + ".mp4";
        videoPaths.add(savePath + "/" + videoName);
        if (recorder == null) {
            recorder = new MediaRecorder();
        } else {
            recorder.reset();
        }

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size recordSize;
        if (parameters.getSupportedVideoSizes() != null) {
            recordSize = parameters.getSupportedVideoSizes().get(videoSizeIndex);
        } else {
            recordSize = parameters.getSupportedPreviewSizes().get(videoSizeIndex);
        }
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(videoStabilization);
        }
        camera.setParameters(parameters);
        camera.unlock();
        recorder.setCamera(camera);
        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        recorder.setVideoSize(recordSize.width, recordSize.height);
        if (cameraIndex == 0) {
            recorder.setOrientationHint(rotation);
        } else {
            recorder.setOrientationHint((360 - rotation) % 360);
        }

        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdir();
        }

        recorder.setOutputFile(videoPaths.get(videoPaths.size() - 1));
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Reads the duration metadata, in milliseconds, as a string. It returns 0 when the file is
     * missing, has no duration entry, or cannot be read.
     */
    private long getVideoDuration(String videoPath) {
        long duration = 0;
        File file = new File(videoPath);
        if (file.exists()) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (time != null) {
                    duration = Long.valueOf(time);
                }
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Index 0 reads the "back_" keys and any other index reads "front_". The -1 defaults make the
     * next open choose the largest sizes. Stabilization defaults to on, and GPS and mute default
     * to off.
     */
    private void getSetting() {
        //back camera
        if (cameraIndex == 0) {
            photoSizeIndex = PreferenceHelper.getInt(context, "back_photo_index", -1);
            videoSizeIndex = PreferenceHelper.getInt(context, "back_video_index", -1);
            isoSupported = PreferenceHelper.getBoolean(context, "back_iso_support", false);
            isoIndex = PreferenceHelper.getInt(context, "back_iso_index", 0);
            exposureCompensation = PreferenceHelper.getInt(context, "back_exposure", 0);
            whiteBalanceMode = PreferenceHelper.getInt(context, "back_wb", 0);
            //front camera
        } else {
            photoSizeIndex = PreferenceHelper.getInt(context, "front_photo_index", -1);
            videoSizeIndex = PreferenceHelper.getInt(context, "front_video_index", -1);
            isoSupported = PreferenceHelper.getBoolean(context, "front_iso_support", false);
            isoIndex = PreferenceHelper.getInt(context, "front_iso_index", 0);
            exposureCompensation = PreferenceHelper.getInt(context, "front_exposure", 0);
            whiteBalanceMode = PreferenceHelper.getInt(context, "front_wb", 0);
        }
        //common
        gpsEnabled = PreferenceHelper.getBoolean(context, "gps", false);
        muted = PreferenceHelper.getBoolean(context, "mute", false);
        videoStabilization = PreferenceHelper.getBoolean(context, "stable", true);
    }

    /**
     * Writes the current size indexes for this camera. The "_reset" keys record the first indexes
     * ever saved and are written only while they still read as -1.
     */
    private void saveSettings() {
        if (cameraIndex == 0) {
            PreferenceHelper.putInt(context, "back_photo_index", photoSizeIndex);
            PreferenceHelper.putInt(context, "back_video_index", videoSizeIndex);
            if (PreferenceHelper.getInt(context, "back_photo_reset", -1) == -1) {
                PreferenceHelper.putInt(context, "back_photo_reset", photoSizeIndex);
            }
            if (PreferenceHelper.getInt(context, "back_video_reset", -1) == -1) {
                PreferenceHelper.putInt(context, "back_video_reset", videoSizeIndex);
            }
        } else {
            PreferenceHelper.putInt(context, "front_photo_index", photoSizeIndex);
            PreferenceHelper.putInt(context, "front_video_index", videoSizeIndex);
            if (PreferenceHelper.getInt(context, "front_photo_reset", -1) == -1) {
                PreferenceHelper.putInt(context, "front_photo_reset", photoSizeIndex);
            }
            if (PreferenceHelper.getInt(context, "front_video_reset", -1) == -1) {
                PreferenceHelper.putInt(context, "front_video_reset", videoSizeIndex);
            }

        }
    }
    /**
     * Maps a camera area rectangle (-1000 to 1000 on both axes) to view pixels. For a camera whose
     * index is not CAMERA_FACING_BACK, r is mirrored horizontally in place before mapping. For
     * example, with width 1440, left -1000 maps to getLeft() and 0 maps to getLeft() plus 720. The
     * vertical edges carry no top offset.
     */
    private Rect toViewRect(Rect r) {
        Rect result = new Rect();
        if (cameraIndex != Camera.CameraInfo.CAMERA_FACING_BACK) {
            int left = r.left;
            r.left = -r.right;
            r.right = -left;
        }
        result.left = getLeft() + (r.left + 1000) * getWidth() / 2000;
        result.top = (r.top + 1000) * getHeight() / 2000;
        result.right = getLeft() + (r.right + 1000) * getWidth() / 2000;
        result.bottom = (r.bottom + 1000) * getHeight() / 2000;
        return result;
    }

    /**
     * Maps a view point to a square in camera area coordinates. For example, x 720 in a 1440-wide
     * view gives centerX 0, left -150 and a square from -150 to 150. Non-back cameras mirror the
     * square horizontally so that it covers the same spot on screen.
     */
    private Rect toFocusRect(float x, float y, int focusAreaSize) {
        int centerX = (int) (x / getWidth() * 2000.0F - 1000.0F);
        int centerY = (int) (y / getHeight() * 2000.0F - 1000.0F);
        int bound = 1000;
        int left = clampFocusCoord(centerX, focusAreaSize, -bound, bound);
        int top = clampFocusCoord(centerY, focusAreaSize, -bound, bound);
        RectF rectF = new RectF(left, top, left + focusAreaSize, top + focusAreaSize);
        if (cameraIndex != Camera.CameraInfo.CAMERA_FACING_BACK) {
            float temp = rectF.left;
            rectF.left = -rectF.right;
            rectF.right = -temp;
        }
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Returns the left or top edge of a size-wide box around center, held inside [min, max].
     * Example with size 300 in -1000..1000: center 0 gives -150, center 1000 gives 700 (box
     * 700..1000), and center -1000 gives -1000.
     */
    private int clampFocusCoord(int center, int size, int min, int max) {
        int result;
        if (size / 2 + center > max) {
            result = center - size;
        } else if (center - size / 2 < min) {
            result = min;
        } else {
            result = center - size / 2;
        }
        return result;
    }

    public void setFocusListener(com.lanrivel.gimbal.update.FocusCallback l) {
        focusListener = l;
    }

    public void setMyFaceListener(FaceDetectCallback l) {
        faceListener = l;
    }

    /**
     * With no faces, the listener gets an empty rect and a center of 0,0. Otherwise it gets the
     * largest face by area, with a tie keeping the earlier face. The rect is in view pixels, but
     * the center stays in camera area coordinates.
     */
    private class FaceDetectionCallback implements Camera.FaceDetectionListener {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (faceListener != null) {
                if (faces.length == 0) {
                    faceListener.onFaceDetected(new Rect(0, 0, 0, 0), 0, 0);
                } else {
                    Camera.Face largestFace = faces[0];
                    for (Camera.Face face : faces) {
                        largestFace = face.rect.width() * face.rect.height() > largestFace.rect.width() * largestFace.rect.height() ? face : largestFace;
                    }
                    Rect r = toViewRect(largestFace.rect);
                    faceListener.onFaceDetected(r, largestFace.rect.centerX(), largestFace.rect.centerY());
                }
            }
        }
    }

    /**
     * Autofocus results are passed on only while neither tracking nor face detection is running,
     * since those drive focus themselves.
     */
    private class FocusCallback implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (focusListener != null) {
                if (!trackingActive && !faceDetecting) {
                    focusListener.onFocusResult(success);
                }
            }
        }
    }

    /**
     * Fires both when focus starts moving and when it stops.
     */
    private class FocusMoveCallback implements Camera.AutoFocusMoveCallback {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            if (focusListener != null) {
                if (!trackingActive && !faceDetecting) {
                    // Reports the first configured focus area, converted to view pixels. A camera
                    // without focus areas has none to report.
                    List<Camera.Area> areas = camera.getParameters().getFocusAreas();
                    if (areas != null) {
                        Rect viewRect = toViewRect(areas.get(0).rect);
                        focusListener.onFocusArea(viewRect);
                    }
                }
            }
        }
    }

    /**
     * Converts each preview frame for the tracker while tracking is on. The Mats are allocated
     * once from the preview size: an NV21 frame is height times 3/2 rows of width bytes, so 1920
     * by 1080 gives a 1620 by 1920 single-channel buffer.
     */
    private class TrackingPreviewCallback implements Camera.PreviewCallback {
        Mat yuvFrame;
        Mat rgbFrame;

        TrackingPreviewCallback(int width, int height) {
            yuvFrame = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
            rgbFrame = new Mat(height, width, CvType.CV_8UC3);
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (trackingActive && trackingEnabled) {
                yuvFrame.put(0, 0, data);
                Imgproc.cvtColor(yuvFrame, rgbFrame, Imgproc.COLOR_YUV2BGR_NV21);
                // The first frame after setTrackingRect initializes the tracker with the stored
                // box. A later frame passes rgbFrame's native address to TrackIntentService and
                // clears the static switch, so no further frames are processed until it is set
                // true again. That address points at this callback's reused Mat.
                if (trackingInit) {
                    OpenCvLoad.KcfTrackerInit(trackRect[0], trackRect[1], trackRect[2], trackRect[3], rgbFrame.getNativeObjAddr());
                    trackingInit = false;
                } else {
                    Intent intent = new Intent(getContext(), TrackIntentService.class);
                    intent.putExtra("mat", rgbFrame.getNativeObjAddr());
                    getContext().startService(intent);
                    trackingEnabled = false;
                }
            }
        }
    }

    /**
     * Passes the collected frames to native stitching by their Mat addresses, writing a
     * timestamped JPEG path. The outcome is only logged, and the file is not inserted into
     * MediaStore.
     */
    private class PanoramaTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return stitchPanorama((String[]) params);
        }

        protected String stitchPanorama(String... args) {
            Log.e("pano","start");
            long[] frames = new long[panoFrames.size()];

            String savePath = MediaStoreHelper.getSavePath();
            String panoName = System.currentTimeMillis() + ".jpg";
            String panoPath = savePath + "/" + panoName;

            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdir();
            }
            for (int i = 0; i < panoFrames.size(); i++) {
                frames[i] = panoFrames.get(i).getNativeObjAddr();
            }
            // The list is emptied before stitching, so a new capture can begin collecting frames
            // while this pair is processed.
            panoFrames.clear();
            if (OpenCvLoad.Pano(frames, panoPath)) {
                Log.e("pano","ok");
            } else {
                Log.e("pano","err");
            }
            return null;
        }
    }

    /**
     * Appends the segments into one MP4 in the background, then notifies the listener on the UI
     * thread. mergeVideos returns null on every path, so onMergeResult always runs with null.
     */
    private class VideoMergeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return mergeVideos((String[][]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onMergeResult((String) o);
        }

        protected String mergeVideos(String[]... args) {
            ArrayList<Movie> videoClips = new ArrayList<Movie>();
            List<Track> videoTracks = new ArrayList<Track>();
            List<Track> audioTracks = new ArrayList<Track>();
            Movie mergedMovie = new Movie();

            // A segment that fails to parse is skipped, and the rest are still joined.
            for (String path : args[0]) {
                try {
                    videoClips.add(MovieCreator.build(path));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            for (Movie movie : videoClips) {
                for (Track track : movie.getTracks()) {
                    // Tracks are sorted by handler type, "soun" for audio and "vide" for video, so
                    // that AppendTrack can concatenate each kind across clips in list order.
                    if (track.getHandler().equals("soun")) {
                        audioTracks.add(track);
                    }
                    if (track.getHandler().equals("vide")) {
                        videoTracks.add(track);
                    }
                }
            }
            try {
                if (audioTracks.size() > 0) {
                    mergedMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (videoTracks.size() > 0) {
                    mergedMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String savePath = MediaStoreHelper.getSavePath();
            String mergedName = System.currentTimeMillis() + ".mp4";
            String mergedPath = savePath + "/" + mergedName;

            Container out = new DefaultMp4Builder().build(mergedMovie);
            FileChannel fc = null;

            try {
                fc = new RandomAccessFile(mergedPath, "rw").getChannel();
                out.writeContainer(fc);
                fc.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // Source segments are deleted after the merged file is written. A failed write keeps
            // them and registers nothing.
            for (String pathName : args[0]) {
                File file = new File(pathName);
                file.delete();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, mergedPath);
            values.put(MediaStore.Video.Media.TITLE, mergedName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, mergedName);
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            return null;
        }

        protected void onMergeResult(String s) {
            if (pictureListener != null) {
                pictureListener.onPhotoTaken(getBitmap());
            }
        }
    }

    /**
     * Writes a captured JPEG and registers it in MediaStore. Camera index 0 writes the bytes
     * unchanged. Other cameras decode the image, mirror it horizontally at rotation 0 or 180 and
     * vertically otherwise, then re-encode it at quality 100. A write failure returns before
     * anything is registered.
     */
    private class JpegSaveTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return saveJpeg((byte[][]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onJpegSaved((String) o);
        }

        protected String saveJpeg(byte[]... args) {
            String savePath = MediaStoreHelper.getSavePath();
            String fileName = System.currentTimeMillis() + ".jpg";
            String storePath = savePath + "/" + fileName;

            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdir();
            }
            if (cameraIndex == 0) {
                try {
                    FileOutputStream fos = new FileOutputStream(storePath);
                    fos.write(args[0]);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeByteArray(args[0], 0, args[0].length);
                Bitmap flipped;
                Matrix matrix = new Matrix();
                if (rotation == 0 || rotation == 180) {
                    matrix.postScale(-1f, 1f);
                } else {
                    matrix.postScale(1f, -1f);
                }
                flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                try {
                    FileOutputStream fos = new FileOutputStream(storePath);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    flipped.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                    flipped.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, storePath);
            values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            if (gpsEnabled) {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, latitude);
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, longitude);
            }
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return null;
        }

        /**
         * The thumbnail is sent only once the preview has restarted, since getBitmap reads the
         * live texture.
         */
        protected void onJpegSaved(String s) {
            if (pictureListener != null) {
                if (ready) {
                    pictureListener.onPhotoTaken(getBitmap());
                }
            }
        }
    }

    /**
     * Saves a snapshot bitmap, mirrored the same way as front-camera JPEGs when the index is 1.
     * The field keeps the saved bitmap so onBitmapSaved can pass it to the listener.
     */
    private class BitmapSaveTask extends AsyncTask {
        Bitmap bitmap;

        @Override
        protected Object doInBackground(Object[] params) {
            return saveBitmap((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onBitmapSaved((String) o);
        }

        protected String saveBitmap(Bitmap... args) {
            String savePath = MediaStoreHelper.getSavePath();
            String fileName = System.currentTimeMillis() + ".jpg";
            String storePath = savePath + "/" + fileName;

            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdir();
            }
            bitmap = args[0];
            if (cameraIndex == 1) {
                Matrix matrix = new Matrix();
                if (rotation == 0 || rotation == 180) {
                    matrix.postScale(-1f, 1f);
                } else {
                    matrix.postScale(1f, -1f);
                }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            try {
                FileOutputStream fos = new FileOutputStream(storePath);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, storePath);
            values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            if (gpsEnabled) {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, latitude);
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, longitude);
            }
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return null;
        }

        protected void onBitmapSaved(String s) {
            if (pictureListener != null) {
                pictureListener.onPhotoTaken(bitmap);
            }
        }
    }
}
