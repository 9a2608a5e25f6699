/*
 * Runs the camera screen for a phone held by a Bluetooth gimbal: it hosts a CameraPreview,
 * switches between photo and video, and runs a recording clock. Touch gestures, the gimbal's
 * slider and button, and on-screen icons are routed to zoom, focus, capture and camera switching.
 * Face or rectangle tracking results are turned into three position commands queued on
 * BluetoothLeService, and incoming status frames show the gimbal's control mode. The UI thread,
 * Timer threads, sensor callbacks and the MessageHandler share the activity's fields. onCreate
 * builds views, listeners and timers; onResume and onPause register and unregister the Bluetooth,
 * sensor, orientation and EventBus listeners in pairs; onDestroy cancels the timers.
 */
package com.lanrivel.gimbal.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.aigestudio.wheelpicker.WheelPicker;
import com.lanrivel.gimbal.BluetoothLeService;
import com.lanrivel.gimbal.R;
import com.lanrivel.gimbal.util.ActivityLauncher;
import com.lanrivel.gimbal.download.CameraMessage;
import com.lanrivel.gimbal.download.MediaStoreHelper;
import com.lanrivel.gimbal.download.PreferenceHelper;
import com.lanrivel.gimbal.event.FaceTrackResult;
import com.lanrivel.gimbal.popup.FlashPopup;
import com.lanrivel.gimbal.popup.HdrPopup;
import com.lanrivel.gimbal.update.BleDataListener;
import com.lanrivel.gimbal.update.ButtonEventListener;
import com.lanrivel.gimbal.update.FaceDetectCallback;
import com.lanrivel.gimbal.update.FocusCallback;
import com.lanrivel.gimbal.update.PhotoListener;
import com.lanrivel.gimbal.view.CameraPreview;
import com.lanrivel.gimbal.view.DragScaleView;
import com.lanrivel.gimbal.view.FaceView;
import com.lanrivel.gimbal.view.FocusView;
import com.lanrivel.gimbal.view.IconTextView;
import com.lanrivel.gimbal.view.StateTextView;
import permission.util.PermissionCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds all screen state in plain fields. ZoomTask and StatusPollTask run on Timer background
 * threads, while the other listeners mostly post UI work with runOnUiThread or the MessageHandler.
 * So a field such as mZooming or mZoomStep can be written on one thread and read on another.
 */
public class CameraActivity extends AppCompatActivity
{
    @BindView(R.id.frame_camera)
    FrameLayout mCameraFrame;
    @BindView(R.id.wheel_picker)
    WheelPicker mWheelPicker;
    @BindView(R.id.menu)
    IconTextView mIconMenu;
    @BindView(R.id.hdr)
    IconTextView mIconHdr;
    @BindView(R.id.flash)
    IconTextView mIconFlash;
    @BindView(R.id.album)
    ImageView mImageAlbum;
    @BindView(R.id.play)
    IconTextView mIconPlay;
    @BindView(R.id.shot)
    IconTextView mIconShot;
    @BindView(R.id.button_take)
    Button mButtonTake;
    @BindView(R.id.focus_view)
    FocusView mFocusView;
    @BindView(R.id.turn)
    IconTextView mIconTurn;
    @BindView(R.id.face)
    IconTextView mIconFace;
    @BindView(R.id.track)
    IconTextView mIconTrack;
    @BindView(R.id.rec_time)
    TextView mRecTime;
    @BindView(R.id.state)
    StateTextView mTextState;
    @BindView(R.id.face_view)
    FaceView mFaceView;
    @BindView(R.id.track_view)
    DragScaleView mDragScaleView;

    /**
     * Created in onCreate and added to mCameraFrame. Its getLeft() is the horizontal offset used
     * to turn screen x into preview x for taps, the tracking rectangle and tracking results; y
     * values are passed on without an offset.
     */
    private CameraPreview mCameraView;
    private boolean mRecording = false;
    private boolean mPaused = false;
    /**
     * 0 is photo and 1 is video, the same order as the two wheel items added in onCreate; gestures
     * and the slider toggle it with ++mMode % 2.
     */
    private int mMode = 0;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private SensorManager mSensorManager;
    private SensorListener mSensorListener;
    private OrientationListener mOrientationListener;
    /**
     * A new Timer is made for each recording, because a Timer cannot schedule tasks again once
     * cancel has been called on it.
     */
    private Timer mRecTimer;
    /**
     * Ticks every 100 ms from onCreate until onDestroy, and applies mZoomStep only while mZooming
     * is set.
     */
    private Timer mZoomTimer = new Timer();
    /**
     * Ticks once a second and requests gimbal status while the Bluetooth indicator view is shown.
     */
    private Timer mStatusTimer = new Timer();
    private RecTimeTask mRecTask;
    private MessageHandler mMessageHandler = new MessageHandler(this);
    /**
     * Seconds shown on the recording clock. Incremented by the handler on each WINDOW_REC message
     * and reset to 0 when recording stops.
     */
    private int mRecSeconds = 0;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; a second press
     * within 1000 ms of it finishes the activity.
     */
    private long mLastBackPress = 0;
    /**
     * 0 while the phone is at rest and 1 while it moves, as last judged by SensorListener; a
     * change from 1 to 0 can trigger a refocus.
     */
    private int mMotionState = 0;
    /**
     * Last control-mode value read from address 295. A new value only updates the text when it
     * differs from this.
     */
    private int mLastState;
    /**
     * Icon rotation in degrees (0, 90, 180 or 270) last applied by rotateIcons. SensorListener
     * compares its new result against it.
     */
    private int mOrientation = 0;
    /**
     * Zoom change per ZoomTask tick: -1 or 1 while a slider is held, 0 when it is released.
     */
    private int mZoomStep;
    private boolean mZooming = false;
    /**
     * True after a long press locks focus. While set, the focus indicator and the motion refocus
     * are suppressed; a single tap clears it.
     */
    private boolean mLocked = false;
    /**
     * Tracking state: 0 is off, 1 shows the drag rectangle for the user to place, and 2 means the
     * preview is tracking that rectangle.
     */
    private int mTrackMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws; so the
        // no-title and fullscreen flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        // Binds the views and @OnClick handlers. It has to follow setContentView, because it looks
        // the views up in that layout.
        ButterKnife.bind(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mOrientationListener = new OrientationListener(this);
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mSensorListener = new SensorListener();
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        mGestureDetector = new GestureDetector(this, new GestureListener());
        // The preview is built and inserted before its three listeners are set, so photo, focus
        // and face callbacks all reach this activity.
        mCameraView = new CameraPreview(this);
        mCameraFrame.addView(mCameraView);
        mCameraView.setTakePictureListener(new PictureListener());
        mCameraView.setFocusListener(new FocusListener());
        mCameraView.setMyFaceListener(new FaceTrackListener());

        // The clock and the pause and snapshot icons only appear while recording; triggerCapture
        // shows them and hides them again.
        mRecTime.setVisibility(View.GONE);
        mIconPlay.setVisibility(View.GONE);
        mIconShot.setVisibility(View.GONE);

        // Item index doubles as the capture mode, so item 0 must stay the photo entry and item 1
        // the video entry.
        List<String> data = new ArrayList<>();
        data.add(0, getString(R.string.wheel_photo));
        data.add(1, getString(R.string.wheel_movies));
        mWheelPicker.setData(data);
        mWheelPicker.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener()
        {
            @Override
            public void onWheelScrolled(int offset)
            {
            }

            @Override
            public void onWheelSelected(int position)
            {
                // Selecting an item sets mMode directly, then updateCaptureMode applies the
                // matching button, icons and preview mode.
                mMode = position;
                updateCaptureMode();
            }

            @Override
            public void onWheelScrollStateChanged(int state)
            {
            }

        });
        // Both timers start at once with no delay. The zoom task polls every 100 ms and the status
        // poll runs every 1000 ms for the activity's whole life.
        mZoomTimer.schedule(new ZoomTask(), 0, 100);
        mStatusTimer.schedule(new StatusPollTask(), 0, 1000);
        // Loads the newest DCIM/Camera photo as the album thumbnail in the background. The empty
        // array is passed through to loadThumbnail, which does not read it.
        new AlbumThumbnailTask().execute(new String[0]);

        CameraPermissionHelper.requestPermissions(this);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Fresh listener objects are installed on each resume; onPause clears both with null, so
        // gimbal data and keys are only handled while the activity is in front.
        BluetoothLeService.getInstance().setRawDataListener(new StatusListener());
        BluetoothLeService.getInstance().setKeyListener(new BluetoothButtonListener());

        // The preview, orientation listener and both sensors are started here and stopped in
        // onPause in the same pairing.
        mCameraView.setCameraRunning(true);
        mOrientationListener.enable();
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorManager.registerListener(mSensorListener, accelerometer,
                SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(mSensorListener, magnetometer,
                SensorManager.SENSOR_DELAY_UI);

        // The "light" preference defaults to true, which gives the fixed 0.8 brightness; false
        // hands brightness back to the system.
        if(PreferenceHelper.getBoolean(this, "light", true))
        {
            setScreenBright(true);
        }
        else
        {
            setScreenBright(false);
        }
        // Registered last and unregistered in onPause, so trackResultEvent only runs while the
        // activity is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen drops any tracking state back to off, so rectangle placement is not
        // resumed afterwards.
        mTrackMode = 0;
        mCameraView.setCameraRunning(false);
        mOrientationListener.disable();
        mSensorManager.unregisterListener(mSensorListener);
        BluetoothLeService.getInstance().setKeyListener(null);
        BluetoothLeService.getInstance().setRawDataListener(null);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mZoomTimer.cancel();
        mStatusTimer.cancel();
        if (mRecTimer != null)
        {
            mRecTimer.cancel();
        }
    }

    /**
     * Back is always consumed here. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isHandled;

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // While the drag rectangle is being placed (mode 1), back only hides it and cancels
            // placement; it does not count toward exiting.
            if (mTrackMode == 1)
            {
                mTrackMode = 0;
                mDragScaleView.setVisibility(View.GONE);
            }
            else
            {
                // Two back presses within 1000 ms exit. The first shows a toast and records the
                // time. For example, presses at 0 ms and 700 ms exit; presses at 0 ms and 1500 ms
                // show the toast twice.
                if((System.currentTimeMillis() - mLastBackPress) > 1000L)
                {
                    Toast.makeText(this, getString(R.string.exit_camera_info),
                            Toast.LENGTH_SHORT).show();
                    mLastBackPress = System.currentTimeMillis();
                }
                else
                {
                    finish();
                }
            }

            isHandled = true;
        }else{
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    /**
     * Every touch goes to both detectors, so one gesture can pinch-zoom and also fire a tap, long
     * press or fling; the return value comes only from the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        mScaleDetector.onTouchEvent(motionEvent);
        mGestureDetector.onTouchEvent(motionEvent);
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Changes only this window's brightness through its layout params, not the system setting.
     */
    private void setScreenBright(boolean bright)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (bright)
        {
            lp.screenBrightness = 0.8f; // 0 - 1
        }
        else
        {
            lp.screenBrightness = -1f; // use system default brightness
        }
        getWindow().setAttributes(lp);
    }

    /**
     * Applies mMode to the capture button, the icons and the preview. Values other than 0 and 1
     * change nothing but still hide the face frame.
     */
    private void updateCaptureMode()
    {
        // The face frame is hidden on every mode change so a stale rectangle from the old mode is
        // not left on screen.
        mFaceView.setVisibility(View.GONE);
        if (mMode == 0)
        {
            mButtonTake.setBackground(
                    getResources().getDrawable(R.drawable.circular_photo_selector));
            mIconHdr.setVisibility(View.VISIBLE);
            mIconMenu.setVisibility(View.VISIBLE);
            mCameraView.setMode(CameraPreview.CaptureMode.PHOTO);
        }
        else if (mMode == 1)
        {
            mButtonTake.setBackground(
                    getResources().getDrawable(R.drawable.circular_movies_selector));
            // Clears the fill-after rotation set by rotateIcons before hiding HDR, which photo
            // mode alone offers.
            mIconHdr.clearAnimation();
            mIconHdr.setVisibility(View.GONE);
            mIconMenu.setVisibility(View.VISIBLE);
            mCameraView.setMode(CameraPreview.CaptureMode.VIDEO);
        }
    }

    /**
     * Photo mode takes one picture. Video mode toggles recording, and the recording UI and timer
     * only change when the preview reports success.
     */
    private void triggerCapture()
    {
        if (mMode == 0)
        {
            // The flash mode is read back from the flash icon's glyph. Any glyph other than auto,
            // off or on, including the torch glyph, yields "torch".
            String flash;
            if (mIconFlash.getText().equals(getString(R.string.icon_flash_auto)))
            {
                flash = "auto";
            }
            else if (mIconFlash.getText().equals(getString(R.string.icon_flash_off)))
            {
                flash = "off";
            }
            else if (mIconFlash.getText().equals(getString(R.string.icon_flash_on)))
            {
                flash = "on";
            }
            else
            {
                flash = "torch";
            }

            // The current device rotation from OrientationListener is passed so the preview can
            // orient the saved image.
            mCameraView.takePicture(mOrientationListener.getDeviceRotation(), flash);
        }
        else if (mMode == 1)
        {
            // Any press in video mode clears the pause flag, so a new recording or a stop never
            // starts out paused.
            mPaused = false;
            if (!mRecording)
            {
                // Recording UI: the wheel, menu bar and album icon are hidden, the clock starts at
                // 00:00 and the pause and snapshot icons appear.
                if (mCameraView.startRecording(mOrientationListener.getDeviceRotation()))
                {
                    mRecording = true;
                    mWheelPicker.setVisibility(View.GONE);
                    mRecTime.setVisibility(View.VISIBLE);
                    findViewById(R.id.l_menu).setVisibility(View.GONE);
                    mIconShot.setVisibility(View.VISIBLE);
                    mIconPlay.setVisibility(View.VISIBLE);
                    mImageAlbum.clearAnimation();
                    mImageAlbum.setVisibility(View.GONE);
                    mRecTime.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, 0));
                    mIconPlay.setText(getString(R.string.icon_pause));

                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_rec);
                    mButtonTake.startAnimation(animation);

                    // First tick after 1000 ms, then once a second. Each tick posts WINDOW_REC,
                    // which adds one second to the clock unless paused.
                    mRecTimer = new Timer();
                    mRecTask = new RecTimeTask();
                    mRecTimer.schedule(mRecTask, 1000, 1000);
                }
            }
            else
            {
                // On a successful stop the normal photo-taking UI returns and the clock is reset.
                // If stopRecording returns false, nothing changes and recording stays on.
                if (mCameraView.stopRecording())
                {
                    mRecording = false;
                    mWheelPicker.setVisibility(View.VISIBLE);
                    mRecTime.setVisibility(View.GONE);
                    findViewById(R.id.l_menu).setVisibility(View.VISIBLE);
                    mIconShot.clearAnimation();
                    mIconShot.setVisibility(View.GONE);
                    mIconPlay.clearAnimation();
                    mIconPlay.setVisibility(View.GONE);
                    mImageAlbum.setVisibility(View.VISIBLE);
                    mButtonTake.clearAnimation();

                    // mRecTimer is null only before the first recording. Cancelling both the task
                    // and the timer ends the ticks.
                    if (mRecTimer != null)
                    {
                        mRecSeconds = 0;
                        mRecTimer.cancel();
                        mRecTask.cancel();
                    }
                }
            }
        }
    }

    /**
     * Animates the visible icons from one rotation to another so they stay upright as the phone
     * turns. Angles are negated so the icons turn against the device's rotation.
     */
    private void rotateIcons(float rotateFrom, int rotateTo) {
        float fromDegrees;
        int toDegrees;

        // Zero stays zero and other values flip sign. For example, 90 to 180 becomes an animation
        // from -90 to -180 degrees.
        rotateFrom = rotateFrom == 0 ? rotateFrom : -rotateFrom;
        rotateTo = rotateTo == 0 ? rotateTo : -rotateTo;

        // Rotate the short way between 270 and 0 degrees
        if (rotateFrom == -270 && rotateTo == 0)
        {
            // A turn from 270 to 0 would otherwise sweep 270 degrees through 180. Using 90 to 0
            // (and 0 to 90 the other way) gives the same end pose with a 90 degree sweep.
            fromDegrees = 90;
            toDegrees = 0;
        }
        else if (rotateFrom == 0 && rotateTo == -270)
        {
            fromDegrees = 0;
            toDegrees = 90;
        }
        else
        {
            fromDegrees = rotateFrom;
            toDegrees = rotateTo;
        }

        // Pivot at each icon's center, 300 ms long. Fill-after keeps the icon at the end angle,
        // since the animation does not rotate the view itself.
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300L);
        animation.setFillAfter(true);

        // Only icons shown right now are animated; hidden ones keep whatever animation state they
        // last had.
        if (mIconMenu.isShown())
            mIconMenu.startAnimation(animation);
        if (mIconTurn.isShown())
            mIconTurn.startAnimation(animation);
        if (mIconFlash.isShown())
            mIconFlash.startAnimation(animation);
        if (mIconHdr.isShown())
            mIconHdr.startAnimation(animation);
        if (mImageAlbum.isShown())
            mImageAlbum.startAnimation(animation);
        if (mIconPlay.isShown())
            mIconPlay.startAnimation(animation);
        if (mIconShot.isShown())
            mIconShot.startAnimation(animation);
        if (mIconFace.isShown())
            mIconFace.startAnimation(animation);
    }

    /**
     * Reads a status frame from the gimbal. Bytes 1-2 are a big-endian address and bytes 3-4 a
     * big-endian value, so the frame must have at least five bytes.
     */
    private void handleDeviceStatus(byte[] rawData)
    {
        // Each byte is masked with 255 to drop sign extension before shifting. For example, bytes
        // 0x01 and 0x27 give 256 + 39 = 295.
        short data = (short)(((rawData[3] & 255) << 8) | (rawData[4] & 255));
        short address = (short)(((rawData[1] & 255) << 8) | (rawData[2] & 255));

        // Address 295 reports the gimbal's control mode
        if(address == 295)
        {
            // mLastState starts at 0, so a first report of 0 shows no text; the text only updates
            // when the value changes. Values other than 0 to 3 are stored but show nothing.
            if(mLastState != data)
            {
                if (data == 0)
                {
                    mTextState.setInforText(getString(R.string.control_follow));
                }
                else if (data == 1)
                {
                    mTextState.setInforText(getString(R.string.control_lock));
                }
                else if (data == 2)
                {
                    mTextState.setInforText(getString(R.string.control_full));
                }
                else if (data == 3)
                {
                    mTextState.setInforText(getString(R.string.control_rear));
                }
            }

            mLastState = data;
        }
    }

    @OnClick({R.id.menu, R.id.face, R.id.track, R.id.turn, R.id.hdr, R.id.flash,
            R.id.button_take, R.id.album, R.id.play, R.id.shot})
    public void onClick(View view)
    {
        // Each case handles one of the ten bound views; ids not listed fall through with no
        // effect.
        switch(view.getId())
        {
            case R.id.menu:
                // Opens the settings screen. The preview's supported sizes are sent as "WxH"
                // strings, for example 1920x1080, with the camera index and ISO support. ISO
                // values are only sent when ISO is supported.
                Intent setting = new Intent(this, CameraSettingActivity.class);
                String[] photoSizes;
                String[] videoSizes;

                // The arrays are sized from the same lists that the loops then index, so each
                // entry gets exactly one formatted string.
                photoSizes = new String[mCameraView.getSupportedPictureSizes().size()];
                videoSizes = new String[mCameraView.getSupportedVideoSizes().size()];

                for(int i = 0; i < mCameraView.getSupportedPictureSizes().size(); i++)
                {
                    Camera.Size size = mCameraView.getSupportedPictureSizes().get(i);
                    photoSizes[i] = String.format(Locale.getDefault(),
                            "%dx%d", size.width, size.height);
                }
                for(int i = 0; i < mCameraView.getSupportedVideoSizes().size(); i++)
                {
                    Camera.Size size = mCameraView.getSupportedVideoSizes().get(i);
                    videoSizes[i] = String.format(Locale.getDefault(),
                            "%dx%d", size.width, size.height);
                }

                setting.putExtra("photo_sizes", photoSizes);
                setting.putExtra("video_sizes", videoSizes);
                setting.putExtra("camera_index",
                        mCameraView.getCameraIndex());
                setting.putExtra("iso_support",
                        mCameraView.isIsoSupported());
                if(mCameraView.isIsoSupported())
                {
                    setting.putExtra("iso_values",
                            mCameraView.getISOValues());
                }

                ActivityLauncher.start(this, setting);
                break;

            case R.id.face:
                // Face detection and rectangle tracking are exclusive, so the rectangle, its frame
                // and the tracking mode are cleared first.
                mCameraView.clearTrackingRect();
                mIconTrack.setTextColor(getResources().getColor(R.color.white));
                mFaceView.setVisibility(View.GONE);
                mDragScaleView.setVisibility(View.GONE);
                mTrackMode = 0;

                // Toggles detection, then reads the new state back from the preview to pick the
                // message and the icon color.
                mCameraView.setFaceDetection(!mCameraView.isFaceDetecting());
                if (mCameraView.isFaceDetecting()){
                    mTextState.setInforText(getString(R.string.face_detection_start));
                    mIconFace.setTextColor(getResources().getColor(R.color.blue));
                }
                else {
                    mFaceView.setVisibility(View.GONE);
                    mTextState.setInforText(getString(R.string.face_detection_stop));
                    mIconFace.setTextColor(getResources().getColor(R.color.white));
                }
                break;

            // Tracking turns face detection off, then advances 0 → 1 → 2 → 0: show the drag
            // rectangle, start tracking it, stop tracking.
            case R.id.track:
                mCameraView.setFaceDetection(false);
                mIconFace.setTextColor(getResources().getColor(R.color.white));
                mFaceView.setVisibility(View.GONE);

                if (mTrackMode == 0)
                {
                    mDragScaleView.setVisibility(View.VISIBLE);
                    mTrackMode = 1;
                }
                else if (mTrackMode == 1)
                {
                    mDragScaleView.setVisibility(View.GONE);
                    // The rectangle's left edge is converted to preview coordinates by subtracting
                    // the preview's left offset; top, width and height are passed unchanged.
                    mCameraView.setTrackingRect(
                            mDragScaleView.getCutLeft() - mCameraView.getLeft(),
                            mDragScaleView.getCutTop(),
                            mDragScaleView.getCutWidth(),
                            mDragScaleView.getCutHeight());
                    mFaceView.setVisibility(View.GONE);
                    mTextState.setInforText(getString(R.string.face_detection_start));
                    mIconTrack.setTextColor(getResources().getColor(R.color.blue));
                    mTrackMode = 2;
                }
                else if (mTrackMode == 2)
                {
                    mCameraView.clearTrackingRect();
                    mFaceView.setVisibility(View.GONE);
                    mTextState.setInforText(getString(R.string.face_detection_stop));
                    mIconTrack.setTextColor(getResources().getColor(R.color.white));
                    mTrackMode = 0;
                }

                break;

            case R.id.turn:
                // Switching needs at least two cameras; with one camera the tap does nothing. Face
                // and focus overlays are hidden because they belong to the old camera.
                if(Camera.getNumberOfCameras() >= 2)
                {
                    mIconFace.setTextColor(getResources().getColor(R.color.white));
                    mFaceView.setVisibility(View.GONE);
                    mCameraView.switchCamera();
                    mFocusView.setVisibility(View.GONE);
                    mFaceView.setVisibility(View.GONE);
                }
                break;

            case R.id.hdr:
                // The popup gets the activity's handler and an index for the current state: 0 when
                // the scene mode is "hdr", otherwise 1.
                if ("hdr".equals(mCameraView.getSceneMode()))
                {
                    new HdrPopup(this, mMessageHandler, 0)
                            .showAsDropDown(mIconHdr, dpToPx(50), dpToPx(-48));
                }
                else
                {
                    new HdrPopup(this, mMessageHandler, 1)
                            .showAsDropDown(mIconHdr, dpToPx(50), dpToPx(-48));
                }
                break;

            case R.id.flash:
                // The index passed to the popup follows the current flash mode: auto 0, off 1, on
                // 2, anything else 3.
                if ("auto".equals(mCameraView.getFlashMode()))
                {
                    new FlashPopup(this, mMessageHandler, 0)
                            .showAsDropDown(mIconFlash, dpToPx(50), dpToPx(-48));
                }
                else if ("off".equals(mCameraView.getFlashMode()))
                {
                    new FlashPopup(this, mMessageHandler, 1)
                            .showAsDropDown(mIconFlash, dpToPx(50), dpToPx(-48));
                }
                else if ("on".equals(mCameraView.getFlashMode()))
                {
                    new FlashPopup(this, mMessageHandler, 2)
                            .showAsDropDown(mIconFlash, dpToPx(50), dpToPx(-48));
                }
                else
                {
                    new FlashPopup(this, mMessageHandler, 3)
                            .showAsDropDown(mIconFlash, dpToPx(50), dpToPx(-48));
                }
                break;

            case R.id.button_take:
                triggerCapture();
                break;

            case R.id.album:
                // Tries the camera review action on the album URI first. If no app handles it, it
                // falls back to a plain ACTION_VIEW; if neither is found, nothing opens.
                Uri uri = MediaStoreHelper.getInstance(this).albumUri;
                try
                {
                    ActivityLauncher.start(this, new Intent(
                            "com.android.camera.action.REVIEW", uri));
                } catch (ActivityNotFoundException e)
                {
                    try
                    {
                        ActivityLauncher.start(this,
                                new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException ee)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.shot:
                // Takes a still while recording; this icon is only visible during recording.
                mCameraView.takeSnapshot();
                break;

            case R.id.play:
                // Pause calls abortRecording, and resume starts a plain recording again. mPaused
                // also stops RecTimeTask ticks, so the clock freezes while paused.
                if(mPaused)
                {
                    mIconPlay.setText(getString(R.string.icon_pause));
                    mCameraView.startPlainRecording();
                    mPaused = false;
                }
                else
                {
                    mIconPlay.setText(getString(R.string.icon_play));
                    mCameraView.abortRecording();
                    mPaused = true;
                }
                break;
        }
    }

    /**
     * Scales by screen density and rounds to nearest by adding 0.5 before truncating. For example,
     * at density 2.75, 50 dp gives 137.5 + 0.5 = 138 px.
     */
    private int dpToPx(float dp)
    {
        float pixels = getResources().getDisplayMetrics().density * dp;
        return (int)(pixels + 0.5f);
    }

    /**
     * Delivered on the main thread, and only while subscribed between onResume and onPause.
     * Results are ignored unless the preview is tracking; the box is drawn and its offset sent to
     * the gimbal as FaceTrackListener sends a face's.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void trackResultEvent(FaceTrackResult result)
    {
        // Results that arrive after tracking has stopped are dropped, so a late result cannot move
        // the gimbal.
        if(mCameraView.isTracking())
        {
            Rect currentRect;
            int x, y, cx, cy;
            // Bounds are read as [left, top, width, height] in preview coordinates. Adding the
            // preview's left offset turns the rectangle into screen coordinates for FaceView.
            int[] resultRect = result.getBounds();

            currentRect = new Rect(resultRect[0] + mCameraView.getLeft(),
                    resultRect[1],
                    resultRect[0] + resultRect[2] + mCameraView.getLeft(),
                    resultRect[1] + resultRect[3]);

            // Center of the tracked area in the range -1000..1000
            cx = (currentRect.centerX() - mCameraView.getLeft())
                    * 2000 / mCameraView.getWidth()
                    - 1000;
            // Integer arithmetic. For example, with a 1080 px wide preview and a center 810 px
            // from its left edge: 810 * 2000 / 1080 = 1500, minus 1000 gives 500.
            cy = currentRect.centerY()
                    * 2000 / mCameraView.getHeight()
                    - 1000;
            mFaceView.setFaceRect(currentRect);

            // The back camera maps directly and the front camera is mirrored. For example, cx =
            // 500 gives x = 1024 + 2048 = 3072 on the back camera and 2048 - 1024 = 1024 on the
            // front. Dividing y by 800 instead of 1000 makes vertical offsets 1.25 times stronger.
            if(mCameraView.getCameraIndex() == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                x = (int)(cx * 2048.0 / 1000) + 2048;
                y = 2048 - (int)(cy * 2048.0 / 800);
            }
            else
            {
                x = 2048 -
                        (int)(cx * 2048.0 / 1000);
                y = (int)(cy * 2048.0 / 800) + 2048;
            }

            // Clamps both axes to 0..4095. For example, cy = -1000 on the back camera gives 2048 +
            // 2560 = 4608, which is cut to 4095.
            if (x < 0)
            {
                x = 0;
            }
            if (x > 4095)
            {
                x = 4095;
            }

            if (y < 0)
            {
                y = 0;
            }
            if (y > 4095)
            {
                y = 4095;
            }
            // Commands are only queued while the Bluetooth queue is short, so frames that come
            // while it is backed up are skipped rather than piled up.
            if (BluetoothLeService.getInstance().isQueueShort())
            {
                // Always three commands in this order: x to 4099, a fixed 2048 to 4098, and y to
                // 4097.
                BluetoothLeService.getInstance().enqueueCommand(0, 4099, x);
                BluetoothLeService.getInstance().enqueueCommand(0, 4098, 2048);
                BluetoothLeService.getInstance().enqueueCommand(0, 4097, y);
            }
        }
    }

    /**
     * No work is needed here: the preview does its own setup once running.
     */
    void onPermissionGranted() {
    }

    /**
     * Shows the rationale dialog; the callback then hears whether the user agreed or declined.
     */
    void requestPermissionWithRationale(PermissionCallback callback) {
        showPermissionDialog(R.string.permission_rationale, callback);
    }

    void exitActivity() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to CameraPermissionHelper after the default handling, passing this
        // activity along with the request code and results.
        CameraPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so it only closes through one of
     * its two buttons, and each button reports to the callback.
     */
    private void showPermissionDialog(int rationaleId, final PermissionCallback callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onRationaleConfirmed();
            }
        }).setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onPermissionDenied();
            }
        }).setCancelable(false).setMessage(rationaleId).show();
    }

    /**
     * Runs on the zoom Timer's thread every 100 ms. While a slider is held during recording, it
     * moves zoom by one step per tick, so going from 0 to 30 takes about 3 s.
     */
    class ZoomTask extends TimerTask
    {
        @Override
        public void run()
        {
            if(mZooming)
            {
                int zoom = mCameraView.getZoom() + mZoomStep;
                // A step that would leave 0..getMaxZoom() is skipped, so holding past either end
                // just stops there.
                if( (zoom >= 0) && (zoom <= mCameraView.getMaxZoom()) )
                {
                    if (mCameraView.isSmoothZoomSupported())
                    {
                        mCameraView.smoothZoomTo(zoom);
                    }
                    else
                    {
                        mCameraView.setZoom(zoom);
                    }
                }
            }
        }
    }

    /**
     * Runs once a second on the status Timer's thread. While the Bluetooth indicator is shown and
     * the queue is short, it queues a request whose reply handleDeviceStatus reads.
     */
    class StatusPollTask extends TimerTask
    {
        @Override
        public void run()
        {
            if(findViewById(R.id.l_bt).isShown() &&
                    BluetoothLeService.getInstance().isQueueShort())
            {
                BluetoothLeService.getInstance().enqueueCommand(1, 39, 0);
            }
        }
    }

    /**
     * Handles face results from the preview. It draws the face frame every time, and only moves
     * the gimbal when the face is far enough off center.
     */
    private class FaceTrackListener implements FaceDetectCallback
    {
        @Override
        public void onFaceDetected(Rect rect, int dx, int dy)
        {
            int x, y;
            mFaceView.setFaceRect(rect);

            if(BluetoothLeService.getInstance().isQueueShort())
            {
                // Dead zone: offsets below 200 horizontally and below 250 vertically send nothing,
                // so small shifts of a centered face do not make the gimbal hunt.
                if ((Math.abs(dx) >= 200) ||
                        (Math.abs(dy) >= 250))
                {
                    // Map the offset onto the gimbal range 0..4095 around 2048
                    if (mCameraView.getCameraIndex() == Camera.CameraInfo.CAMERA_FACING_BACK)
                    {
                        // For example, dx = 300 and dy = 0 on the back camera give x = (int)614.4
                        // + 2048 = 2662 and y = 2048. On the front camera x would be 2048 - 614 =
                        // 1434.
                        x = (int) (dx * 2048.0 / 1000) + 2048;
                        y = 2048 - (int) (dy * 2048.0 / 800);
                    } else
                    {
                        x = 2048 -
                                (int) (dx * 2048.0 / 1000);
                        y = (int) (dy * 2048.0 / 800) + 2048;
                    }

                    if (x < 0)
                    {
                        x = 0;
                    }
                    if (x > 4095)
                    {
                        x = 4095;
                    }

                    if (y < 0)
                    {
                        y = 0;
                    }
                    if (y > 4095)
                    {
                        y = 4095;
                    }
                    // Same three commands in the same order as in trackResultEvent.
                    BluetoothLeService.getInstance().enqueueCommand(0, 4099, x);
                    BluetoothLeService.getInstance().enqueueCommand(0, 4098, 2048);
                    BluetoothLeService.getInstance().enqueueCommand(0, 4097, y);
                }
            }
        }
    }

    /**
     * Turns the sensor's 0..359 degree angle into the rotation passed with captures. Gaps between
     * the ranges keep the previous value, which stops flicker near the boundaries.
     */
    private class OrientationListener extends OrientationEventListener
    {
        int mDeviceRotation;
        private OrientationListener(Context context)
        {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            // Mapping: 60-119 gives 180, 150-209 gives 270, 240-299 gives 0, and 330-29 gives 90.
            // For example, 100 gives 180, while 45 falls in a gap and keeps the last result.
            if(orientation >= 60 && orientation < 120)
            {
                mDeviceRotation = 180;
            }
            else if(orientation >= 150 && orientation < 210)
            {
                mDeviceRotation = 270;
            }
            else if(orientation >= 240 && orientation < 300)
            {
                mDeviceRotation = 0;
            }
            else if( (orientation >= 330 && orientation <= 359) ||
                    (orientation >= 0 && orientation < 30))
            {
                mDeviceRotation = 90;
            }
            else if(orientation == -1)
            {
                // -1 is reported when the angle cannot be told, for example with the phone lying
                // flat. It resets the rotation to 0.
                mDeviceRotation = 0;
            }
        }

        /**
         * Returns 0 until the first orientation event arrives.
         */
        public int getDeviceRotation()
        {
            return mDeviceRotation;
        }

    }

    /**
     * Turns accelerometer and magnetometer readings into orientation angles, once per event from
     * either sensor. From these it decides whether the phone is moving and which way the icons
     * should face.
     */
    private class SensorListener implements SensorEventListener
    {

        float mAzimuth = 0;
        float mPitch = 0;
        float mRoll = 0;
        float[] mAccel = new float[3];
        float[] mMagnet = new float[3];
        float[] mRotationMatrix = new float[9];
        float[] mOrientationAngles = new float[3];
        /**
         * This mMotionState shadows the activity's field: it holds this event's result, and the
         * outer one holds the last result acted on.
         */
        int mMotionState;
        int mRotationDegrees;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent)
        {
            float dx, dy, dz;

            // All work, including icon rotation, is skipped while the Bluetooth indicator view is
            // hidden.
            if(findViewById(R.id.l_bt).isShown())
            {
                if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                {
                    // Each sensor updates only its own copy. The other keeps its last reading, so
                    // both are combined on every event.
                    mAccel = sensorEvent.values.clone();
                }
                else if(sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                {
                    mMagnet = sensorEvent.values.clone();
                }

                SensorManager.getRotationMatrix(mRotationMatrix, null, mAccel, mMagnet);
                SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);

                float newAzimuth = (float)Math.toDegrees(mOrientationAngles[0]);
                float newPitch = (float)Math.toDegrees(mOrientationAngles[1]);
                float newRoll = (float)Math.toDegrees(mOrientationAngles[2]);

                // Movement is the change in all three angles since the previous event, in degrees.
                dx = Math.abs(mAzimuth - newAzimuth);
                dy = Math.abs(mPitch - newPitch);
                dz = Math.abs(mRoll - newRoll);
                mAzimuth = newAzimuth;
                mPitch = newPitch;
                mRoll = newRoll;

                // For example, a change of 6 degrees in azimuth and 6 in pitch gives sqrt(36 + 36)
                // ≈ 8.5, more than 8, so the phone counts as moving.
                double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if(speed > 8.0)
                {
                    mMotionState = 1;
                }
                else
                {
                    mMotionState = 0;
                }

                // Only a change of state acts. Going from moving to rest refocuses, unless the
                // focus indicator is shown or focus is locked.
                if(mMotionState != CameraActivity.this.mMotionState)
                {
                    // Refocus once the phone has come to rest
                    if ((mMotionState == 0) && !mFocusView.isShown()
                            && !mLocked)
                    {
                        mCameraView.resetFocus();
                    }

                    CameraActivity.this.mMotionState = mMotionState;
                }

                // Pitch and roll pick the icon rotation. For example, pitch 0 and roll -60 give 0;
                // pitch -60 and roll 0 give 90. A phone close to flat (both within ±30) also gives
                // 0. Other poses keep the previous value.
                if ( (mPitch > -45 && mPitch < 45) && (mRoll > -90 && mRoll < -45))
                    mRotationDegrees = 0;
                else if ( (mPitch > -90 && mPitch < -45) && (mRoll > -45 && mRoll < 45))
                    mRotationDegrees = 90;
                else if ( (mPitch > -45 && mPitch < 45) && (mRoll > 45 && mRoll < 90))
                    mRotationDegrees = 180;
                else if ( (mPitch > 45 && mPitch < 90) && (mRoll > -45 && mRoll < 45))
                    mRotationDegrees = 270;
                else if ( (mPitch > -30 && mPitch < 30) && (mRoll > -30 && mRoll < 30))
                    mRotationDegrees = 0;

                // Icons only animate when the result differs from what is already applied, so
                // steady poses do not restart the animation.
                if(mRotationDegrees != mOrientation)
                {
                    rotateIcons(mOrientation, mRotationDegrees);
                    mOrientation = mRotationDegrees;
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

    }

    /**
     * Shows the captured photo flying into the album corner, then turns it into the album
     * thumbnail and frees it.
     */
    private class PictureListener implements PhotoListener
    {
        @Override
        public void onPhotoTaken(final Bitmap photo)
        {
            final ImageView flyView = new ImageView(CameraActivity.this);
            flyView.setImageBitmap(photo);
            FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            flyView.setLayoutParams(params);
            mCameraFrame.addView(flyView);

            // Shrinks the photo to 5% around its center while moving it 235 dp right and 90 dp
            // down, both over 400 ms.
            AnimationSet set = new AnimationSet(true);
            ScaleAnimation scale = new ScaleAnimation(1,0.05f,1,0.05f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(400L);
            TranslateAnimation translate =
                    new TranslateAnimation(0, dpToPx(235), 0, dpToPx(90));
            translate.setDuration(400L);
            set.addAnimation(scale);
            set.addAnimation(translate);

            // The listener is on the scale animation, which has the same 400 ms as the set, so its
            // end marks the end of the fly-in.
            scale.setAnimationListener(new Animation.AnimationListener(){

                @Override
                public void onAnimationStart(Animation animation){
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(null != photo) {
                        // The 40 dp thumbnail is taken before photo is recycled below, since
                        // scaling reads photo.
                        Bitmap thumbnail = Bitmap.createScaledBitmap(photo, dpToPx(40), dpToPx(40), true);
                        // The thumbnail is rotated by the current device rotation so it appears
                        // upright for the way the phone is held.
                        int rotation = mOrientationListener.getDeviceRotation();

                        if(rotation != 0)
                        {
                            Matrix matrix = new Matrix();
                            matrix.setRotate(rotation);
                            thumbnail = Bitmap.createBitmap(thumbnail , 0, 0,
                                    thumbnail .getWidth(), thumbnail .getHeight(), matrix, true);
                        }
                        mImageAlbum.setImageBitmap(thumbnail);
                        // The overlay is removed and its bitmap detached before recycle, so no
                        // view still draws the recycled bitmap.
                        mCameraFrame.removeView(flyView);
                        flyView.setImageBitmap(null);
                        photo.recycle();

                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation){
                }});
            flyView.startAnimation(set);
        }
    }

    /**
     * Drives the focus indicator from preview callbacks. Both callbacks are ignored while focus is
     * locked or in any tracking mode.
     */
    private class FocusListener implements FocusCallback
    {
        @Override
        public void onFocusResult(boolean success)
        {
            if (!mLocked && mTrackMode == 0)
            {
                mFocusView.setFocused(success);
            }
        }

        @Override
        public void onFocusArea(Rect currentFocusRect)
        {
            if (!mLocked && mTrackMode == 0)
            {
                mFocusView.showFocusAt(currentFocusRect.centerX(), currentFocusRect.centerY());
            }
        }
    }

    /**
     * Turns gimbal slider and button events into zoom, mode, camera and capture actions. UI
     * changes are posted with runOnUiThread.
     */
    private class BluetoothButtonListener implements ButtonEventListener
    {
        int mZoomValue;
        int mMaxZoom;

        @Override
        public void onButtonEvent(ButtonEvent event)
        {
            switch (event)
            {
                // Release ends continuous zoom. ZoomTask stops changing zoom on its next tick.
                case NONE:
                    mZooming = false;
                    mZoomStep = 0;
                    break;

                // A short press steps zoom down by a tenth of the maximum, or by 1 when the
                // maximum is under 10. For example, max 99 gives a step of 9; at zoom 5 the result
                // -4 is below 0, so nothing changes.
                case SLIDER_DOWN:
                    mZoomValue = mCameraView.getZoom();
                    mMaxZoom = mCameraView.getMaxZoom();
                    if (mMaxZoom / 10 > 0)
                        mZoomValue -= mMaxZoom / 10;
                    else
                        mZoomValue--;

                    if(mZoomValue >= 0)
                    {
                        if (mCameraView.isSmoothZoomSupported())
                        {
                            mCameraView.smoothZoomTo(mZoomValue);
                        }
                        else
                        {
                            mCameraView.setZoom(mZoomValue);
                        }
                    }
                    break;

                // Steps up by the same amount. For example, max 99 at zoom 95 gives 104, which is
                // above the maximum and is skipped; at zoom 99 no step is added.
                case SLIDER_UP:
                    mZoomValue = mCameraView.getZoom();
                    mMaxZoom = mCameraView.getMaxZoom();
                    if (mZoomValue < mMaxZoom)
                    {
                        if (mMaxZoom / 10 > 0)
                            mZoomValue += mMaxZoom / 10;
                        else
                            mZoomValue++;
                    }

                    if(mZoomValue <= mMaxZoom)
                    {
                        if (mCameraView.isSmoothZoomSupported())
                        {
                            mCameraView.smoothZoomTo(mZoomValue);
                        }
                        else
                        {
                            mCameraView.setZoom(mZoomValue);
                        }
                    }
                    break;

                // A long hold zooms out continuously through ZoomTask while recording. Otherwise
                // it toggles photo and video, as a vertical fling does.
                case SLIDER_DOWN_1S:
                    if (mRecording)
                    {
                        mZooming = true;
                        mZoomStep = -1;
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ++mMode % 2 turns 0 into 1 and 1 into 0. The wheel is moved to
                                // match so the picker and the mode stay in step.
                                mMode = ++mMode % 2;
                                mWheelPicker.setSelectedItemPosition(mMode);
                                updateCaptureMode();
                            }
                        });

                    }
                    break;

                case SLIDER_UP_1S:
                    // A long hold up zooms in continuously while recording. Otherwise it switches
                    // camera and hides the face overlay of the old camera.
                    if (mRecording)
                    {
                        mZooming = true;
                        mZoomStep = 1;
                    }
                    else
                    {
                        runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                mIconFace.setTextColor(getResources().getColor(R.color.white));
                                mFaceView.setVisibility(View.GONE);
                                mCameraView.switchCamera();
                            }
                        });

                    }
                    break;

                case BUTTON:
                    // The gimbal button acts like the on-screen capture button, on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            triggerCapture();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Turns a pinch into zoom levels, starting from the zoom at the start of the gesture.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        private float mZoomAccumulator;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
        {
            // The zoom is read once per gesture. Later steps add to this float so small scale
            // factors are not lost to int rounding.
            mZoomAccumulator = mCameraView.getZoom();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector)
        {
            // Each step adds (factor - 1) * 40. For example, a factor of 1.05 adds 2 levels and
            // 0.95 removes 2. The sum keeps growing past the range even when no zoom is applied.
            mZoomAccumulator = mZoomAccumulator +
                    ((scaleGestureDetector.getScaleFactor() - 1) * 40.0f);
            // Only values in 0..getMaxZoom() are applied, and smooth zoom is used when the camera
            // supports it.
            if((int)mZoomAccumulator >= 0 &&
                    (int)mZoomAccumulator <= mCameraView.getMaxZoom())
            {
                if (mCameraView.isSmoothZoomSupported())
                {
                    mCameraView.smoothZoomTo((int)mZoomAccumulator);
                }
                else
                {
                    mCameraView.setZoom((int)mZoomAccumulator);
                }
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
        {

        }
    }

    /**
     * Handles taps, long presses and flings on the activity; only touches within the preview's
     * horizontal bounds focus or lock.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent)
        {
            if((int)motionEvent.getX() > mCameraView.getLeft() &&
                    (int)motionEvent.getX() < mCameraView.getRight())
            {
                if (!mCameraView.isTracking())
                {
                    // The tap is focused at preview coordinates (x minus the preview's left),
                    // while the indicator is drawn at the raw screen point.
                    mCameraView.focusAt((int) motionEvent.getX() - mCameraView.getLeft(),
                            (int) motionEvent.getY());
                    // A tap focuses anew, which ends a lock.
                    mLocked = false;

                    // The indicator is not drawn while face detection runs or on the front camera.
                    if (!mCameraView.isFaceDetecting() && !mLocked &&
                            (mCameraView.getCameraIndex()
                                    != Camera.CameraInfo.CAMERA_FACING_FRONT))
                    {
                        mFocusView.showFocusAt((int) motionEvent.getX(),
                                (int) motionEvent.getY());
                    }
                }
            }

            return super.onSingleTapConfirmed(motionEvent);
        }

        @Override
        public void onLongPress(MotionEvent motionEvent)
        {
            if((int)motionEvent.getX() > mCameraView.getLeft() &&
                    (int)motionEvent.getX() < mCameraView.getRight())
            {
                if (!mCameraView.isTracking())
                {
                    // The lock is always requested. The state text and mLocked only change when
                    // the same face-detection and front-camera checks pass and focus is not
                    // already locked.
                    mCameraView.lockAutoFocus();
                    if (!mCameraView.isFaceDetecting() && !mLocked &&
                            (mCameraView.getCameraIndex() != Camera.CameraInfo.CAMERA_FACING_FRONT))
                    {
                        mFocusView.showFocusAt((int) motionEvent.getX(), (int) motionEvent.getY());
                        mTextState.setInforText(getString(R.string.lock_on));
                        mLocked = true;
                    }
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Flings only act when the preview is ready and not recording, so the camera and mode
            // stay fixed during a recording.
            if(mCameraView.isReady() && !mRecording)
            {
                float dx = Math.abs(e1.getX() - e2.getX());
                float dy = Math.abs(e1.getY() - e2.getY());

                // The dominant axis must also travel more than 450 px. For example, dx 600 with
                // horizontal speed above vertical switches camera; a vertical fling of 500 px
                // toggles the mode.
                if (Math.abs(velocityX) > Math.abs(velocityY) && dx > 450.0f)
                {
                    mIconFace.setTextColor(getResources().getColor(R.color.white));
                    mFaceView.setVisibility(View.GONE);
                    mCameraView.switchCamera();
                }
                else if (Math.abs(velocityY) > Math.abs(velocityX) && dy > 450.0f)
                {
                    mMode = ++mMode % 2;
                    mWheelPicker.setSelectedItemPosition(mMode);
                    updateCaptureMode();
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }

    /**
     * Receives messages posted by the timers and other components and applies them on the main
     * thread. The weak reference lets the activity be collected while messages are still queued.
     */
    static class MessageHandler extends Handler
    {
        WeakReference<CameraActivity> mActivityRef;

        private MessageHandler(CameraActivity activity)
        {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            CameraActivity activity = mActivityRef.get();
            // msg.what must be the ordinal of a MessageType value; the value picks the case.
            CameraMessage.MessageType message = CameraMessage.MessageType.values()[msg.what];

            switch(message)
            {
                case WINDOW_REC:
                    // Adds one second per tick and shows it as mm:ss. For example, 75 seconds
                    // shows 01:15 and 600 shows 10:00.
                    activity.mRecSeconds++;
                    activity.mRecTime.setText(String.format(Locale.getDefault(),
                            "%02d:%02d", activity.mRecSeconds / 60, activity.mRecSeconds % 60));
                    break;

                case WINDOW_FLASH:
                    // msg.obj is unboxed to an int, so it must carry an Integer. Values outside
                    // 0..3 change nothing.
                    switch ((int)msg.obj)
                    {
                    case 0:
                        activity.mIconFlash.setText(activity.getString(R.string.icon_flash_auto));
                        activity.mCameraView.setFlashMode("off");
                        break;

                    case 1:
                        activity.mIconFlash.setText(activity.getString(R.string.icon_flash_off));
                        activity.mCameraView.setFlashMode("off");
                        break;

                    case 2:
                        activity.mIconFlash.setText(activity.getString(R.string.icon_flash_on));
                        activity.mCameraView.setFlashMode("off");
                        break;

                    case 3:
                        activity.mCameraView.setFlashMode("torch");
                        activity.mIconFlash.setText(activity.getString(R.string.icon_flash_torch));
                        break;
                    }
                    break;

                case WINDOW_HDR:
                    // 0 sets the "hdr" scene and the HDR-on icon. Any other value sets "auto" and
                    // the HDR-off icon.
                    if ((int) msg.obj == 0)
                    {
                        activity.mCameraView.setSceneMode("hdr");
                        activity.mIconHdr.setText(activity.getString(R.string.icon_hdr_on));
                    } else
                    {
                        activity.mCameraView.setSceneMode("auto");
                        activity.mIconHdr.setText(activity.getString(R.string.icon_hdr_off));
                    }
                    break;

                case INTERNET_ERR:
                    Toast.makeText(activity, activity.getString(R.string.update_json_error),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Runs on mRecTimer's thread and only posts to the handler, so the clock text is changed on
     * the main thread. No ticks are sent while paused.
     */
    class RecTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            if(!mPaused)
            {
                mMessageHandler.sendEmptyMessage(CameraMessage.MessageType.WINDOW_REC.ordinal());
            }
        }
    }

    /**
     * Receives raw gimbal frames and handles them on the UI thread, skipping frames that arrive
     * once the activity is finishing.
     */
    private class StatusListener implements BleDataListener
    {
        @Override
        public void onDataReceived(final byte[] data)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!isFinishing())
                    {
                        handleDeviceStatus(data);
                    }
                }
            });
        }
    }

    /**
     * Loads the album thumbnail in doInBackground and shows it in onPostExecute. The bitmap is
     * passed through mThumbnail, and the String return value is always null.
     */
    private class AlbumThumbnailTask extends AsyncTask
    {
        private Bitmap mThumbnail;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return loadThumbnail((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            showThumbnail((String)o);
        }

        protected String loadThumbnail(String... file) {

            // Queries all JPEG images in external storage. Rows come in the provider's default
            // order, since no sort order is given.
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    "mime_type=?", new String[]{"image/jpeg"}, null);
            long imageId = 0;

            if(cursor != null)
            {
                // Take the id of the last JPEG listed under DCIM/Camera
                while (cursor.moveToNext())
                {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (path != null)
                    {
                        // A row matches when its path contains the public DCIM directory followed
                        // by "/Camera". Later matches overwrite earlier ones, and imageId stays 0
                        // when nothing matches.
                        if (path.contains(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM).getPath() + "/Camera"))
                        {
                            imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        }
                    }
                }
                cursor.close();
                // Asks for the micro thumbnail of the chosen id. This only happens when the query
                // returned a cursor; otherwise mThumbnail stays null.
                mThumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                        getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
            return null;
        }

        protected void showThumbnail(String thumbnail)
        {
            // A null thumbnail leaves the album image as it was.
            if(mThumbnail != null)
            {
                mImageAlbum.setImageBitmap(mThumbnail);
            }
        }
    }
}
