/*
 * Shows a mirrored remote screen in full screen and sends user input back to the remote device
 * through BelneNexAPI. Touches on the SurfaceView, the tool buttons' key presses and local volume
 * changes are forwarded. Creating and destroying the surface starts and stops PlayControl and
 * sends text start/stop messages. Key events and those messages go through one single-thread
 * executor, so they reach the device in the order they were sent. TVMirrorListener callbacks
 * resize the video and the drawing view laid over it, or close the activity. A right-hand tool
 * panel can be slid away and brought back with a restore button.
 */
package com.belnenex.hwcar.ui.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.api.IEvent;
import com.belnenex.api.IMedia;
import com.belnenex.hwcar.R;
import com.belnenex.hwcar.receiver.VolumeChangeObserver;
import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.view.DragImageView;
import com.belnenex.hwcar.ui.view.NoteView;
import com.belnenex.mirror.control.PlayControl;
import com.belnenex.mirror.control.TVMirrorListener;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MirrorNoteActivityV2 extends BaseActivity implements
        SurfaceHolder.Callback, TVMirrorListener.TVMirrorExceptionCallback, DragImageView.CallBack, VolumeChangeObserver.VolumeChangeListener {
    public static final String ACTION_REMOTE_DISCONNECT = "com.belnenex.remote.disconnect";
    public static final int MSG_MIN_SHOW = 259;
    /**
     * Listens on the local broadcast manager; registered in initData and unregistered in
     * onDestroy. On the shut-down action it sends the user to the home screen in a new task and
     * closes this activity.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.belnenex.action.shut_tv_mirror")) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        }
    };
    private AudioManager am;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no instance is
     * live.
     */
    public static MirrorNoteActivityV2 instance;

    @Override
    protected int getContent() {
        return R.layout.activity_mirror_note_v2;
    }

    public static MirrorNoteActivityV2 getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No title bar and full-screen flags are requested ahead of super.onCreate, so they are in
        // place before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        instance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onResume, so mirror callbacks only arrive while the activity is
        // in the foreground.
        mTVMirroListener.unregister();
    }

    @Override
    protected void findView() {
        paintview = findViewById(R.id.paintView);
        ivMin = findViewById(R.id.btn_restore_mirror_tool);
        ivMin.setOnClickListener(this);
        initRightTools();
        initAnim();
    }

    @Override
    protected void initData() {
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(
                "com.belnenex.action.shut_tv_mirror"));
        // One worker thread runs key events and server messages strictly in the order they were
        // submitted. It is shut down in onDestroy, and any later submission would be rejected.
        mExecutorService = Executors.newSingleThreadExecutor();
        mBelneNexAPI = BelneNexAPI.init(this);
        mEventManager = mBelneNexAPI.event();
        mDeviceManager = BelneNexAPI.init(this).device();
        mMedia = BelneNexAPI.init(this).media();
        webPort = mDeviceManager.getWebPort();
        // Stored rotation defaults to 0. It is forced back to 0 on non-pro devices, and it decides
        // how onTVMirrorScreenInfo fits the video.
        mTVRotation = SpUtil.getInt(this, "key_rotation", 0);

        if (!mDeviceManager.isProDevice()) {
            mTVRotation = 0;
        }
        mSurfaceView = findViewById(R.id.belnenex_sv_preview);
        mSurfaceView.getHolder().addCallback(this);
        mTVMirroListener = new TVMirrorListener(getApplicationContext(), this);
        Log.d("belnenex", "MirrorNoteActivity Rotation: " + mTVRotation);

        // Needs the buttons found by initRightTools during findView. TV devices show home, back
        // and minimise; other devices also show the menu button.
        if (mDeviceManager.isTVDevice()) {
            showToolButtons();
        } else {
            btn_home_pro.setVisibility(View.VISIBLE);
            btn_menu_pro.setVisibility(View.VISIBLE);
            btn_back_pro.setVisibility(View.VISIBLE);
            btn_min.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initView() {
        // Each touch is sent with the view's current size, and returning true consumes the whole
        // gesture.
        mSurfaceView.setOnTouchListener((v, event) -> {
            mBelneNexAPI.event().sendTouchEvent(event, v.getWidth(), v.getHeight());
            return true;
        });

        volumeChangeObserver = new VolumeChangeObserver(this);
        volumeChangeObserver.setVolumeChangeListener(this);
        volumeChangeObserver.registerReceiver();
    }

    protected void onResume() {
        super.onResume();
        mTVMirroListener.register();
        // On a TV device whose panel buttons are showing, the restore button is hidden because the
        // panel is already out.
        if (mToolsView.findViewById(R.id.btn_home_pro).getVisibility() == View.VISIBLE
                && mDeviceManager.isTVDevice()) {
            ivMin.setVisibility(View.GONE);
        }
        // On this device type the panel is collapsed at every resume.
        if (mDeviceManager.isBenqLTV()) {
            rightToolsInAnim(llRight);
            ivMin.setVisibility(View.GONE);
        }
    }

    protected void onDestroy() {
        instance = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // Null only if initRightTools never ran; it registers this receiver with the activity
        // context, not the local manager.
        if (mMirrorReceiver != null)
            unregisterReceiver(mMirrorReceiver);
        volumeChangeObserver.unregisterReceiver();
        mExecutorService.shutdown();
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mirror_exit:
                finish();
                break;
            case R.id.btn_home_pro:
                sendKeyEvent(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.btn_back_pro:
                sendKeyEvent(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.btn_mirror_menu:
                sendKeyEvent(KeyEvent.KEYCODE_MENU);
                break;
            // Minimise slides the panel away and shows the restore button; tapping that button
            // calls show(), which reverses both steps.
            case R.id.btn_mirror_min:
                rightToolsInAnim(llRight);
                ivMin.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_restore_mirror_tool:
                show();
                break;
            default:
                break;
        }
    }

    private void initRightTools() {
        llRight = findViewById(R.id.ll_right_panel);
        mToolsView = LayoutInflater.from(this).inflate(R.layout.paint_tools, null);
        llRight.addView(mToolsView);

        btnExit = mToolsView.findViewById(R.id.btn_mirror_exit);
        btnExit.setOnClickListener(this);
        btn_home_pro = mToolsView.findViewById(R.id.btn_home_pro);
        btn_home_pro.setOnClickListener(this);
        btn_menu_pro = mToolsView.findViewById(R.id.btn_mirror_menu);
        btn_menu_pro.setOnClickListener(this);
        btn_back_pro = mToolsView.findViewById(R.id.btn_back_pro);
        btn_back_pro.setOnClickListener(this);
        btn_min = mToolsView.findViewById(R.id.btn_mirror_min);
        btn_min.setOnClickListener(this);

        // Receives the remote-disconnect broadcast, which closes the activity with a toast.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REMOTE_DISCONNECT);
        mMirrorReceiver = new MirrorReceiver();
        registerReceiver(mMirrorReceiver, filter);
    }

    /**
     * Plays the hide animation and hides home, back and minimise. The menu and exit buttons are
     * not changed here.
     */
    private void rightToolsInAnim(final View panel) {
        panel.startAnimation(toolsInAnim);
        btn_home_pro.setVisibility(View.GONE);
        btn_back_pro.setVisibility(View.GONE);
        btn_min.setVisibility(View.GONE);
    }

    private void rightToolsOutAnim(final View panel) {
        panel.startAnimation(toolsOutAnim);
        showToolButtons();
    }

    private void showToolButtons() {
        btn_home_pro.setVisibility(View.VISIBLE);
        btn_back_pro.setVisibility(View.VISIBLE);
        btn_min.setVisibility(View.VISIBLE);
    }

    /**
     * "In" fades from 1 to 0 while sliding right by the panel's own width, which hides the panel;
     * "out" reverses both. Both last 50 ms, and fillAfter keeps the panel in its end state after
     * the animation.
     */
    private void initAnim() {
        toolsInAnim = new AnimationSet(false);
        toolsOutAnim = new AnimationSet(false);

        AlphaAnimation inAlphaAnim = new AlphaAnimation(1, 0);
        // 参数依次为 x起点类型、x起点值、x终点类型、x终点值，y同理
        TranslateAnimation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

        AlphaAnimation outAlphaAnim = new AlphaAnimation(0, 1);
        TranslateAnimation outAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

        toolsInAnim.addAnimation(inAlphaAnim);
        toolsInAnim.addAnimation(inAnim);
        toolsOutAnim.addAnimation(outAlphaAnim);
        toolsOutAnim.addAnimation(outAnim);
        toolsInAnim.setDuration(50);
        toolsOutAnim.setDuration(50);
        toolsInAnim.setFillBefore(true);
        toolsOutAnim.setFillBefore(true);
        toolsInAnim.setFillAfter(true);
        toolsOutAnim.setFillAfter(true);
    }

    /**
     * Sending is done on the executor so the UI thread never waits on the device call.
     */
    public void sendKeyEvent(int keyCode) {
        this.mExecutorService.execute(new Runnable() {
            public void run() {
                mEventManager.sendKeyEvent(keyCode);
            }
        });
    }

    private int getBottomBarHeight(Context context) {
        // Only checks that the system resource exists, not its value. If the bar-height dimension
        // is missing, getDimensionPixelSize throws Resources.NotFoundException.
        if (context.getResources().getIdentifier("config_showNavigationBar", "bool", "android") != 0) {
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen",
                    "android");
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private void showProgressDialog(int paramInt1, int messageId) {
        // When a dialog is already showing, only its message is replaced and no second dialog is
        // created.
        if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
            this.mProgressDialog.setMessage(getString(messageId));
            return;
        }
        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setMessage(getString(messageId));
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        this.mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        // The reference is cleared only when the dialog was showing, so the next
        // showProgressDialog builds a new one.
        if ((this.mProgressDialog != null) && (this.mProgressDialog.isShowing())) {
            this.mProgressDialog.cancel();
            this.mProgressDialog = null;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The player is started and given the surface before the server is told to begin, so frames
     * have somewhere to render.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        PlayControl.getInstance().start();
        PlayControl.getInstance().registerSurface(holder.getSurface());
        sendTvMirrorStart();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Tear-down runs in reverse: stop playback, detach the surface, tell the server to stop,
        // drop any dialog.
        PlayControl.getInstance().stop();
        PlayControl.getInstance().registerSurface(null);
        sendTvMirrorStop();
        cancelProgressDialog();
    }

    public boolean sendTvMirrorStart() {
        // CRLF-separated text: the command name, the mirror video port, the RTSP video port, then
        // empty lines ending the message.
        String videoInfo = "TVMirrorStart\r\n" + PlayControl.getInstance().getVideoMirrorPort() + "\r\n" + PlayControl.getInstance().getRtspVideoPort() + "\r\n\r\n\r\n";
        passMsgToServer(videoInfo);
        return true;
    }

    public boolean sendTvMirrorStop() {
        passMsgToServer("TVMirrorStop\r\n1\r\n\r\n");
        return true;
    }

    public void onTVMirrorTimeout() {
        Toast.makeText(this.getApplicationContext(), R.string.belnenex_exception_title,
                Toast.LENGTH_SHORT).show();
        finish();
    }

    public void onTVMirrorSuccess() {
        cancelProgressDialog();
    }

    public void onTVMirrorFailed() {
        cancelProgressDialog();
        finish();
    }

    @Override
    public void onTVMirrorScreenInfo(int width, int height) {
        // Sizes the video to keep the stream's aspect ratio. At 0 or 180 the screen height is
        // fitted: height 1080 with a 1920x1080 stream gives w = 1920. Otherwise the short screen
        // side becomes the width: 1080 with 1920x1080 gives h = 1080*1080/1920 = 607, truncated. A
        // zero width or height throws ArithmeticException.
        int h = 0;
        int w = 0;
        // On versions before this API level, screenWidth and screenHeight keep their earlier
        // values, which start at 0 and then give a 0 size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getScreenInfo();
        }
        if (mTVRotation == 0 || mTVRotation == 180) {
            h = screenHeight;
            w = (h * width) / height;
        } else {
            // The swap makes screenWidth the short side. It persists in the fields until
            // getScreenInfo runs again.
            if (screenWidth > screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
            w = screenWidth;
            h = (w * height) / width;
        }
        Log.d("MirrorActivityV2", "heigth--->" + h + "=====" + "width--->" + w);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mSurfaceView.setLayoutParams(lp);
        // The drawing view gets the same size and centring as the video, so strokes line up with
        // the mirrored picture.
        RelativeLayout.LayoutParams lpPaint = new RelativeLayout.LayoutParams(w, h);
        lpPaint.addRule(RelativeLayout.CENTER_IN_PARENT);
        paintview.setLayoutParams(lpPaint);
    }

    @Override
    public void show() {
        ivMin.setVisibility(View.GONE);
        rightToolsOutAnim(llRight);
    }

    private TVMirrorListener mTVMirroListener;
    private SurfaceView mSurfaceView;
    private ProgressDialog mProgressDialog;

    public int mTVRotation = 0;
    private BelneNexAPI mBelneNexAPI;
    private IEvent mEventManager;
    private IDevice mDeviceManager;
    private IMedia mMedia;
    private int screenHeight;
    private int screenWidth;

    private ExecutorService mExecutorService;
    private boolean isHandlingTouchEvent = false;
    private int webPort = 8000;

    private ImageButton btn_home_pro, btn_menu_pro, btn_back_pro, btn_min, btnExit, ivMin;
    private LinearLayout llRight;
    private AnimationSet toolsInAnim, toolsOutAnim;
    private NoteView paintview;
    private View mToolsView;
    private MirrorReceiver mMirrorReceiver;
    private BlockingQueue<ByteArrayOutputStream> mBitmapDataQueue;
    private ViewGroup rlRootView;
    private VolumeChangeObserver volumeChangeObserver;

    /**
     * Queued behind any pending key events on the same worker thread.
     */
    private void passMsgToServer(String msg) {
        mExecutorService.execute(() -> mDeviceManager.sendMessage(msg));
    }

    /**
     * Shows a disconnect toast and closes the activity; the intent's contents are not checked.
     */
    private class MirrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getApplicationContext(),
                    MirrorNoteActivityV2.this.getString(R.string.tv_disconnect_mirror),
                    Toast.LENGTH_LONG).show();
            MirrorNoteActivityV2.this.finish();
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        // Maps the local music volume onto a 0 to 30 scale. With a maximum of 15 and volume 7:
        // 30/15*7 = 14. With a maximum of 25 and volume 12: 14.4, which rounds to 14.
        double v = (30.0 / volumeChangeObserver.getMaxMusicVolume()) * volume;
        sendVolume((int) Math.round(v));
    }

    public void sendVolume(int volume) {
        mMedia.setVolume(volume);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void getScreenInfo() {
        WindowManager mWindowManager = getWindow().getWindowManager();
        Point mPoint = new Point();
        mWindowManager.getDefaultDisplay().getRealSize(mPoint);
        screenWidth = mPoint.x;
        screenHeight = mPoint.y;
    }
}
