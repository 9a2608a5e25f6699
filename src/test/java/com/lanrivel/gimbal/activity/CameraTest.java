/*
 * Drives CameraActivity end to end under Robolectric, with a connected GimbalStandIn and a Camera
 * shadow that hands back queued JPEGs. The screen is tested for photos and the album, recorded and
 * merged video, gimbal mode, zoom, focus and popups, permission denial, face and rectangle
 * following, panorama and per-camera settings. setUp grants permissions, sets up the media
 * provider, two cameras and a recording profile, connects the gimbal and records the timer threads
 * alive. Each test assigns controller, through open() or directly, because leaveScreen tears the
 * screen down through it and then checks that no new timer survives. OpenCV produces real JPEG and
 * MP4 content, and private fields are reached by reflection.
 */
package com.lanrivel.gimbal.activity;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.lanrivel.gimbal.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.TestHost;
import com.lanrivel.gimbal.TrackIntentService;
import com.lanrivel.gimbal.download.MediaStoreHelper;
import com.lanrivel.gimbal.view.CameraPreview;
import com.lanrivel.gimbal.view.DragScaleView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoWriter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.GimbalGatt;
import standin.GimbalStandIn;

/** The camera screen opened from the home menu, on Robolectric's camera, with the gimbal connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GimbalGatt.class, CameraTest.PhoneCamera.class})
public class CameraTest {

    // This URI is used both to find the saved photo's insert and to answer the album's query.
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    // The order matters: the permission request is compared to this array as a whole, and the
    // grant results passed back are matched to it by position.
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

    /** The phone's camera: Robolectric's, handing over the queued JPEG later, as a camera does. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * The list is static and shared by every test in the process. takePicture removes one
         * entry and throws NoSuchElementException when none is queued, and an entry left unused
         * would reach the next test.
         */
        static final Deque<byte[]> pictures = new ArrayDeque<>();
        /**
         * Robolectric injects the shadowed Camera here, so the JPEG callback receives the same
         * Camera the app opened.
         */
        @RealObject
        Camera real;

        /**
         * The picture is posted to the main looper instead of being delivered inline, so the JPEG
         * arrives on a later looper turn after takePicture returns. The shutter and raw callbacks
         * are never called.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            byte[] picture = pictures.remove();
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(picture, real));
        }
    }

    private GimbalStandIn gimbal;
    private ActivityController<CameraActivity> controller;
    // This holds the timer threads alive once the gimbal is connected, so leaveScreen only treats
    // threads started afterwards as the screen's.
    private Set<Thread> timers;

    @Before
    public void setUp() {
        // Camera, fine location and audio are granted up front; the permission test denies them
        // again itself.
        TestHost.startServices(PERMISSIONS);
        // The phone's media store as this legacy-storage app has it: inserts naming their file are kept.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Camera 0 faces back and camera 1 faces front, because facing takes the id. Each camera
        // gets hardware face detection for up to 3 faces, zoom 0 to 30, an HDR scene mode and ISO
        // values auto, 100 and 200 appended to its parameters.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            Camera.Parameters parameters = Camera.open(id).getParameters();
            parameters.unflatten(parameters.flatten() + ";max-num-detected-faces-hw=3;zoom-supported=true;max-zoom=30"
                    + ";zoom=0;scene-mode-values=auto,hdr;iso-values=auto,100,200;iso=auto");
        }
        // This is a high-quality recording profile for camera 0 at 640x480; recording needs a
        // profile to exist.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
        gimbal = new GimbalStandIn("00:11:22:33:44:55", "Crane-2", "Crane", "1.0", TestHost.BLOCKS);
        gimbal.advertise(-65);
        BluetoothLeService.getInstance().connect("00:11:22:33:44:55", 0);
        // A model name is set only after the gimbal answered, so the screen opens with a connected
        // gimbal.
        waitFor("the gimbal", () -> BluetoothLeService.getInstance().getModelName() != null);
        timers = TestHost.timers();
    }

    @After
    public void leaveScreen() {
        // as leaving the screen does on a phone: its status poll stops once its views are gone
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().findViewById(R.id.l_bt).isShown());
        // and the screen's timers end with it
        waitFor("the screen's timers to stop", () -> timers.containsAll(TestHost.timers()));
    }

    /** Opens the camera screen from the home menu and gives its preview a surface. */
    private CameraActivity open() {
        // The screen is reached through the home menu's camera button, so the intent MainActivity
        // starts is the one under test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_camera).performClick();
        controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Robolectric creates no surface for a TextureView, so one is attached and the
        // availability callback is called by hand at 640x480; the idle then runs the camera start
        // it posts.
        SurfaceTexture surface = new SurfaceTexture(false);
        preview(controller.get()).setSurfaceTexture(surface);
        preview(controller.get()).getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return controller.get();
    }

    private static CameraPreview preview(CameraActivity activity) {
        // The CameraPreview is the first child of frame_camera.
        return (CameraPreview) ((FrameLayout) activity.findViewById(R.id.frame_camera)).getChildAt(0);
    }

    private static Camera camera(CameraActivity activity) {
        return ReflectionHelpers.getField(preview(activity), "camera");
    }

    // Each entry the gimbal received holds a register at index 0 and a value at index 1. This
    // returns the values sent to one register in sending order, or an empty array if there are
    // none.
    private int[] sent(int param) {
        return gimbal.commands.stream().filter(c -> c[0] == param).mapToInt(c -> c[1]).toArray();
    }

    // Keeps the file path of the last insert into this URI, so a later save overrides an earlier
    // one, and returns null when there was none.
    private static String saved(Activity activity, Uri uri) {
        String path = null;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            path = insert.getUri().equals(uri) ? insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA) : path;
        }
        return path;
    }

    // Encodes the matrix as real JPEG bytes through OpenCV, so both the decoder and the byte
    // comparison see a valid file.
    private static byte[] jpeg(Mat picture) {
        MatOfByte bytes = new MatOfByte();
        Imgcodecs.imencode(".jpg", picture, bytes);
        return bytes.toArray();
    }

    /** Clicks and lets the looper run, which re-enables ButterKnife's once-a-frame click listeners. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Each x,y pair becomes one pointer with ids 0, 1 and so on, and an odd trailing value is
    // ignored. For example, (150,200,350,200) gives two pointers 200 px apart, and both the down
    // and event times are now.
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void photoIsSavedAsJpegFliesToTheAlbumAndTheAlbumOpensTheLastPicture() throws Exception {
        CameraActivity activity = open();
        // This is an 800-wide, 600-high picture filled with one BGR colour.
        byte[] photo = jpeg(new Mat(600, 800, CvType.CV_8UC3, new Scalar(40, 90, 200)));
        PhoneCamera.pictures.add(photo);
        ImageView album = activity.findViewById(R.id.album);
        Drawable before = album.getDrawable();
        click(activity, R.id.button_take);
        // The test polls for the drawable object to change, which marks the end of the flight to
        // the album.
        waitFor("the photo to fly to the album", () -> album.getDrawable() != before);
        File saved = new File(saved(activity, IMAGES));
        assertEquals(new File(MediaStoreHelper.getSavePath()), saved.getParentFile());
        // The saved file holds exactly the bytes the camera delivered, so the photo is written
        // without re-encoding.
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));

        // A one-row cursor with id 42 answers the album's image query, and the album must open
        // that row's content URI.
        RoboCursor pictures = new RoboCursor();
        pictures.setColumnNames(Arrays.asList(MediaStore.Images.Media._ID));
        pictures.setResults(new Object[][]{{42L}});
        shadowOf(activity.getContentResolver()).setCursor(IMAGES, pictures);
        click(activity, R.id.album);
        assertEquals(Uri.parse(IMAGES + "/42"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** Writes a real MP4 segment, as MediaRecorder would, where the app told the recorder to. */
    private static String segment(CameraActivity activity, int frames) {
        // The path is the one the app gave MediaRecorder. The segment is 64x48 at 10 fps with
        // mp4v, so the merge has real tracks to join.
        String path = shadowOf((MediaRecorder) ReflectionHelpers.getField(preview(activity), "recorder")).getOutputPath();
        VideoWriter writer = new VideoWriter(path, VideoWriter.fourcc('m', 'p', '4', 'v'), 10, new Size(64, 48));
        for (int i = 0; i < frames; i++) {
            writer.write(new Mat(48, 64, CvType.CV_8UC3, new Scalar(i * 40, 80, 0)));
        }
        writer.release();
        return path;
    }

    @Test
    public void videoRecordsPausesSnapshotsAndMergesItsSegmentsIntoOneMp4() throws Exception {
        CameraActivity activity = open();
        View wheel = activity.findViewById(R.id.wheel_picker);
        // A tap 5 px above the wheel's bottom edge selects video mode.
        wheel.dispatchTouchEvent(touch(ACTION_DOWN, 10, wheel.getHeight() - 5));
        wheel.dispatchTouchEvent(touch(ACTION_UP, 10, wheel.getHeight() - 5));
        assertEquals(CameraPreview.CaptureMode.VIDEO, preview(activity).getMode());

        click(activity, R.id.button_take);
        assertEquals("00:00", text(activity, R.id.rec_time));
        String first = segment(activity, 5);
        waitFor("the record timer", () -> text(activity, R.id.rec_time).equals("00:01"));
        // The first click pauses and the second resumes. The resume gives the recorder a new
        // output path: the merged file's 8 samples are the 5 + 3 frames of two separate segments.
        click(activity, R.id.play);
        click(activity, R.id.play);
        String second = segment(activity, 3);
        click(activity, R.id.shot);
        waitFor("the snapshot", () -> saved(activity, IMAGES) != null);
        // The snapshot is saved at the preview's width.
        assertEquals(preview(activity).getWidth(), BitmapFactory.decodeFile(saved(activity, IMAGES)).getWidth());

        click(activity, R.id.button_take);
        waitFor("the merged video", () -> saved(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI) != null);
        String merged = saved(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertEquals(8, MovieCreator.build(merged).getTracks().get(0).getSamples().size());
        // Both segment files are deleted once merged.
        assertTrue(!new File(first).exists() && !new File(second).exists());
    }

    @Test
    public void gimbalModeSliderPinchTapLongPressAndPopupsWork() {
        CameraActivity activity = open();
        // Register 0x27 set to 2 is read back by the screen's status poll and shown as
        // control_full.
        gimbal.registers.put(0x27, 2);
        waitFor("the gimbal's mode", () -> text(activity, R.id.state).equals(activity.getString(R.string.control_full)));
        // Button 0x38 sets zoom to 3.
        gimbal.pressButton(0x38);
        assertEquals(3, camera(activity).getParameters().getZoom());
        gimbal.pressButton(0x37);
        activity.onTouchEvent(touch(ACTION_DOWN, 200, 200));
        // The action's pointer-index bits (shift 8) mark pointer 1 as going down. The moves then
        // spread the fingers from 100 to 200 to 300 px apart, which ends at zoom 20.
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 200, 200, 300, 200));
        activity.onTouchEvent(touch(ACTION_MOVE, 150, 200, 350, 200));
        activity.onTouchEvent(touch(ACTION_MOVE, 100, 200, 400, 200));
        assertEquals(20, camera(activity).getParameters().getZoom());

        activity.onTouchEvent(touch(ACTION_DOWN, 300, 200));
        activity.onTouchEvent(touch(ACTION_UP, 300, 200));
        // Advances the clock so the tap's delayed handling runs before the focus area is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Rect area = camera(activity).getParameters().getFocusAreas().get(0).rect;
        // Focus areas use the camera's -1000..1000 space, so x becomes x*2000/width-1000 with
        // integer division; on a 600 px preview, x=300 maps to 0. A difference of 2 is allowed.
        assertEquals(300 * 2000 / preview(activity).getWidth() - 1000, area.centerX(), 2);
        // This down has no up, and a second of idling makes it a long press that locks the gimbal.
        activity.onTouchEvent(touch(ACTION_DOWN, 300, 200));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.lock_on), text(activity, R.id.state));
        // locked, a focus move shows no focus ring; a camera without focus areas has none to show
        View ring = activity.findViewById(R.id.focus_view);
        // The ring is hidden first, so the check below shows that a focus move while locked did
        // not reveal it.
        ring.setVisibility(View.GONE);
        Camera.AutoFocusMoveCallback moving = ReflectionHelpers.getField(preview(activity), "focusMoveCallback");
        moving.onAutoFocusMoving(true, camera(activity));
        assertFalse(ring.isShown());
        // With no focus areas, the focus-move callback runs again and must not throw.
        Camera.Parameters noAreas = camera(activity).getParameters();
        noAreas.set("max-num-focus-areas", 0);
        noAreas.setFocusAreas(null);
        camera(activity).setParameters(noAreas);
        moving.onAutoFocusMoving(true, camera(activity));

        // Popup entry 3 of the flash menu selects torch, and entry 0 of the HDR menu selects hdr,
        // as the assertions below show.
        click(activity, R.id.flash);
        popup(activity, 3);
        click(activity, R.id.hdr);
        popup(activity, 0);
        assertEquals("torch", camera(activity).getParameters().getFlashMode());
        assertEquals(activity.getString(R.string.icon_flash_torch), text(activity, R.id.flash));
        assertEquals("hdr", camera(activity).getParameters().getSceneMode());
        assertEquals(activity.getString(R.string.icon_hdr_on), text(activity, R.id.hdr));
    }

    private static void popup(Activity activity, int index) {
        ((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutPermissionsTheScreenAsksAndLeavesWhenDenied() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // The screen is built directly, with no surface, because it must ask for permissions
        // before showing anything.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so only location is refused, and
        // that alone makes the screen finish.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, -1, 0});
        assertTrue(activity.isFinishing());
    }

    private static void face(Camera.FaceDetectionListener listener, int x, int y) {
        Camera.Face face = new Camera.Face();
        // The face is a 200x200 rectangle centred on x,y in the camera's face coordinates;
        // (900,1000) reaches past the 1000 edge.
        face.rect = new Rect(x - 100, y - 100, x + 100, y + 100);
        listener.onFaceDetection(new Camera.Face[]{face}, null);
    }

    @Test
    public void faceFollowSendsClampedOffsetsOutsideTheDeadZone() {
        CameraActivity activity = open();
        click(activity, R.id.face);
        Camera.FaceDetectionListener faces = ReflectionHelpers.getField(camera(activity), "mFaceListener");
        // The two nearer faces lead to one set of commands and the far face to a second. 0x1002
        // stays at 2048 in both, and the far face's values 0 and 3891 are the clamped ones.
        face(faces, 150, 200);
        face(faces, 500, 400);
        waitFor("the first offsets", () -> sent(0x1001).length == 1);
        face(faces, 900, 1000);
        waitFor("the clamped offsets", () -> sent(0x1001).length == 2);
        assertArrayEquals(new int[]{3072, 3891}, sent(0x1003));
        assertArrayEquals(new int[]{2048, 2048}, sent(0x1002));
        assertArrayEquals(new int[]{1024, 0}, sent(0x1001));
    }

    private static byte[] nv21(Camera.Size size, int x, int y, int side) {
        // The frame is NV21: a luma plane of width*height bytes, then half as many chroma bytes.
        // At 640x480 that is 460800 bytes, with the chroma filled with neutral 128.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < size.width * size.height; i++) {
            int row = i / size.width, column = i % size.width;
            // The square is bright luma 235 and the rest dark 16, covering columns x..x+side-1 and
            // rows y..y+side-1.
            frame[i] = (byte) (row >= y && row < y + side && column >= x && column < x + side ? 235 : 16);
        }
        return frame;
    }

    /** Shows the tracker a square inside the tracked rectangle, then moved, and checks the box drawn where it went. */
    private static void trackSquareMovedBy12And8(CameraActivity activity) {
        DragScaleView box = activity.findViewById(R.id.track_view);
        // The square is 40 px narrower than the tracked box and starts 20 px inside it. The second
        // frame places it 12 px right and 8 px lower (32-20, 28-20).
        int left = box.getCutLeft(), top = box.getCutTop(), side = box.getCutWidth() - 40;
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        // Clearing first makes the next started service the TrackIntentService request caused by
        // these two frames, and handleIntent runs it synchronously.
        shadowOf(activity).clearStartedServices();
        shadowOf(camera(activity)).invokePreviewCallback(nv21(size, left + 20, top + 20, side));
        shadowOf(camera(activity)).invokePreviewCallback(nv21(size, left + 32, top + 28, side));
        Robolectric.buildIntentService(TrackIntentService.class, shadowOf(activity).getNextStartedService()).handleIntent();

        RelativeLayout.LayoutParams drawn = (RelativeLayout.LayoutParams) activity.findViewById(R.id.face_view).getLayoutParams();
        // The drawn box must have moved by the same 12 and 8 px, within 3 px.
        assertEquals(left + 12, drawn.leftMargin, 3);
        assertEquals(top + 8, drawn.topMargin, 3);
    }

    @Test
    public void rectangleFollowsTheFingerThenTheGimbalFollowsTheTrackedRectangle() {
        CameraActivity activity = open();
        click(activity, R.id.track);
        // The first click on track shows the rectangle, and the idle lets it lay out before the
        // drag; the second click starts tracking.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        DragScaleView box = activity.findViewById(R.id.track_view);
        // the finger drags the rectangle's middle 30 px left and 20 px down, delivered through the window
        int[] at = new int[2];
        box.getLocationInWindow(at);
        int before = box.getLeft(), above = box.getTop();
        float x = at[0] + box.getWidth() / 2f, y = at[1] + box.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        // The events go through the decor view, so hit-testing decides which view the drag
        // reaches, as on a phone.
        window.dispatchTouchEvent(touch(ACTION_DOWN, x, y));
        window.dispatchTouchEvent(touch(ACTION_MOVE, x - 30, y + 20));
        window.dispatchTouchEvent(touch(ACTION_UP, x - 30, y + 20));
        ShadowLooper.idleMainLooper();
        assertEquals(before - 30, box.getLeft());
        assertEquals(above + 20, box.getTop());
        click(activity, R.id.track);
        trackSquareMovedBy12And8(activity);
        // The box sits left of and above the preview's centre: the gimbal turns left and up.
        waitFor("the gimbal to follow", () -> sent(0x1001).length == 1);
        // 2048 is the unchanged value on 0x1002, and the other two registers move to opposite
        // sides of it.
        assertTrue(sent(0x1003)[0] < 2048 && sent(0x1002)[0] == 2048 && sent(0x1001)[0] > 2048);
    }

    @Test
    public void trackingGoesOnWhileRecordingAtASmallerSize() {
        CameraActivity activity = open();
        CameraSettingActivity setting = settings(activity);
        // Video ratio entry 0 is saved by the back key, and pause/resume makes the preview read it
        // again.
        pick(setting, R.id.re_video_ratio, 0);
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().resume();
        View wheel = activity.findViewById(R.id.wheel_picker);
        wheel.dispatchTouchEvent(touch(ACTION_DOWN, 10, wheel.getHeight() - 5));
        wheel.dispatchTouchEvent(touch(ACTION_UP, 10, wheel.getHeight() - 5));
        click(activity, R.id.track);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        click(activity, R.id.track);
        click(activity, R.id.button_take);
        // The recorder runs at 320 px wide, the smaller size chosen in settings, while tracking
        // continues below.
        assertEquals(320, shadowOf((MediaRecorder) ReflectionHelpers.getField(preview(activity), "recorder")).getVideoWidth());
        trackSquareMovedBy12And8(activity);
    }

    @Test
    public void panoramaStitchesTwoPicturesIntoTheSavePath() {
        CameraPreview preview = preview(open());
        preview.setMode(CameraPreview.CaptureMode.PANO);
        // Random circles on a grey 1200x600 scene, seeded with 1 so each run is the same, give the
        // stitcher features to match.
        Mat scene = new Mat(600, 1200, CvType.CV_8UC3, new Scalar(90, 90, 90));
        Random random = new Random(1);
        for (int i = 0; i < 400; i++) {
            Imgproc.circle(scene, new Point(random.nextInt(1200), random.nextInt(600)), 5 + random.nextInt(30),
                    new Scalar(random.nextInt(256), random.nextInt(256), random.nextInt(256)), -1);
        }
        for (int i = 0; i < 2; i++) {
            // The two 800-wide crops start at columns 0 and 400 and overlap by 400 px. The camera
            // must be ready again before each shot.
            PhoneCamera.pictures.add(jpeg(scene.colRange(i * 400, i * 400 + 800)));
            waitFor("the camera", preview::isReady);
            preview.takePicture(0, "off");
        }
        File saved = new File(MediaStoreHelper.getSavePath());
        // A single saved file wider than 1000 columns, more than either 800-wide input, shows the
        // two pictures were stitched.
        waitFor("the panorama", () -> saved.list() != null && saved.list().length == 1
                && Imgcodecs.imread(saved.listFiles()[0].getPath()).cols() > 1000);
    }

    private static void pick(CameraSettingActivity setting, int row, int position) {
        setting.findViewById(row).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The test takes the list request the row started, builds ListActivity from it, clicks the
        // entry, and hands the list's result back to the settings screen as Android would.
        Intent request = shadowOf(setting).getNextStartedActivityForResult().intent;
        ListActivity list = Robolectric.buildActivity(ListActivity.class, request).setup().get();
        ((ListView) list.findViewById(R.id.size_list)).performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        shadowOf(setting).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static CameraSettingActivity settings(CameraActivity activity) {
        click(activity, R.id.menu);
        // The settings screen is built from the intent the menu button started.
        return Robolectric.buildActivity(CameraSettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void settingsAreSavedPerCameraAndReadBackByThePreview() {
        CameraActivity activity = open();
        SharedPreferences saved = activity.getSharedPreferences("settings", 0);
        // A value of 2 under back_photo_reset marks the back camera's first sizes as written, and
        // front_photo_reset does the same after the turn to the front camera.
        waitFor("the back camera's first sizes", () -> saved.getInt("back_photo_reset", -1) == 2);
        click(activity, R.id.turn);
        waitFor("the front camera's first sizes", () -> saved.getInt("front_photo_reset", -1) == 2);
        CameraSettingActivity setting = settings(activity);
        pick(setting, R.id.re_photo_ratio, 0);
        pick(setting, R.id.re_photo_iso, 2);
        pick(setting, R.id.re_photo_wb, 2);
        pick(setting, R.id.re_photo_exp, 5);
        click(setting, R.id.switch_gps);
        click(setting, R.id.switch_light);
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The picks went to the front camera, the one in use, and the back camera's saved index is
        // unchanged at 2.
        assertEquals(0, saved.getInt("front_photo_index", -1));
        assertEquals(2, saved.getInt("back_photo_index", -1));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Pause and resume make the preview read the saved settings and the last known location
        // again.
        controller.pause().resume();
        Camera.Parameters front = camera(activity).getParameters();
        assertEquals(320, front.getPictureSize().width);
        // "200" is the third of the iso-values auto, 100 and 200 from setUp, matching pick
        // position 2.
        assertEquals("200", front.get("iso"));
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, front.getWhiteBalance());
        assertEquals(2, front.getExposureCompensation());
        assertEquals("48.5", front.get("gps-latitude"));
        // -1 means the window does not override brightness, which is what remains after the light
        // switch is toggled.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);

        setting = settings(activity);
        // Reset brings the photo size back to 800x600 and exposure back to 0.
        click(setting, R.id.reset);
        assertEquals("800x600", text(setting, R.id.photo_resolution));
        assertEquals("0", text(setting, R.id.photo_exposure));
    }
}
