/*
 * Turns taps on a phone screen into key codes and typed text for a remote device, and forwards
 * each one through RemoteControlViewModel. The buttons, the five-zone touch pad and the editor's
 * GO action each map to one key code. The text field sends its whole text after every change,
 * along with the length it had before that change. The picture mode is advanced locally on a
 * button tap and also follows EventBus events, with curPicMode holding the mode the button
 * currently shows. The EventBus registration made in initData is removed in onDestroy.
 */
package com.belnenex.hwcar.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.belnenex.api.bean.MsgKey;
import com.belnenex.hwcar.R;
import com.belnenex.hwcar.tool.EventCollections;
import com.belnenex.hwcar.tool.SoftKeyBoardListener;
import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.view.FadingTextView;
import com.belnenex.hwcar.ui.view.TouchableCsLayout;
import com.belnenex.hwcar.viewmodel.RemoteControlViewModel;
import com.belnenex.mirror.MirrorConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteControlActivity extends BaseActivity {
    /**
     * Mode passed first to sendInputText for every text change, together with the length the text
     * had before the change.
     */
    public static final int MODE_PRE_ENTER = 0;
    /**
     * Mode used for text that the field's interceptor reports through onText, and only while
     * isSend is true.
     */
    public static final int MODE_SEND_CONTEXT = 1;

    private LinearLayout llKeyboard;
    private TouchableCsLayout touchBoard;
    private ImageButton btnBack, btnFinish, btnHome, btnMenu, btnKeyboard, btnVolUp, btnVolDown, btnMute, btnPower;
    private ImageButton btnCarPicMode;
    private FadingTextView etKeyboard;
    private TextView tvPicMode;

    private RemoteControlViewModel viewModel;
    private boolean enableVibrate;
    private Vibrator vibrator;

    /**
     * Cleared after Enter is sent for a non-empty field and set again on the next text change;
     * while false, onText forwards nothing.
     */
    private boolean isSend = true;

    private int KEY_NOWADA_MENU = KeyEvent.KEYCODE_MENU; //82

    /**
     * Key code sent by the picture mode button; the local mode is advanced at once, without
     * waiting for any reply.
     */
    private int KEY_NOWADA_PICMODE = 705;
    private final int KEY_SLEEP = 1103; //睡眠

    /**
     * The mode the button currently shows; it is compared with MirrorConstants.carPicMode so that
     * an event repeating a local change is not shown twice.
     */
    private int curPicMode = MsgKey.Value.PIC_MODE_NEAR;
    private final int MSG_HIDE_TOAST = 1;
    /**
     * Bound to the main looper so the delayed hide message can touch the label view.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE_TOAST) {
                tvPicMode.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData; without it EventBus would keep delivering
        // events to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void findView() {
        btnFinish = findViewById(R.id.btn_toolbar_back);
        tvPicMode = findViewById(R.id.tv_pic_mode);

        btnPower = findViewById(R.id.btn_remote_power);
        btnCarPicMode = findViewById(R.id.btn_remote_picmode);
        btnKeyboard = findViewById(R.id.btn_remote_keyboard);
        btnMenu = findViewById(R.id.btn_remote_menu);
        btnHome = findViewById(R.id.btn_remote_home);
        btnBack = findViewById(R.id.btn_remote_back);
        btnMute = findViewById(R.id.btn_remote_vol_mute);
        btnVolDown = findViewById(R.id.btn_remote_vol_down);
        btnVolUp = findViewById(R.id.btn_remote_vol_up);
        llKeyboard = findViewById(R.id.ll_keyboard);
        etKeyboard = findViewById(R.id.et_remote_keyboard);
        touchBoard = findViewById(R.id.rl_remote_touchpad);

        // The toolbar "more" button has no field and goes straight to onClick, which opens
        // SettingsActivity.
        findViewById(R.id.btn_toolbar_more).setOnClickListener(this);

    }

    @Override
    protected void initData() {
        // ViewModelProvider hands back the same view model for this activity across configuration
        // changes, yet init(this) runs each time initData does.
        viewModel = new ViewModelProvider(this).get(RemoteControlViewModel.class);
        viewModel.init(this);
        EventBus.getDefault().register(this);

        // Hiding the soft keyboard also runs clearEtFocus, which disables the field and collapses
        // the text panel, so the panel never stays open without a keyboard.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
            }

            @Override
            public void keyBoardHide(int height) {
                clearEtFocus();
            }
        });

        //vibrate
        enableVibrate = SpUtil.getBoolean(this, "belnenex_enable_vibrate", true);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void initView() {
        btnFinish.setVisibility(View.VISIBLE);

        btnFinish.setOnClickListener(this);
        btnPower.setOnClickListener(this);
        btnCarPicMode.setOnClickListener(this);
        // Sets the starting icon and curPicMode from the shared car picture mode.
        updateCarModeUI(MirrorConstants.carPicMode);
        btnKeyboard.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnHome.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnMute.setOnClickListener(this);
        btnVolDown.setOnClickListener(this);
        btnVolUp.setOnClickListener(this);

        // Each tap vibrates first and then sends one DPAD key; an index outside the five cases
        // only vibrates, and long clicks do nothing.
        touchBoard.setButtonClickListener(new TouchableCsLayout.ButtonClickListener() {
            @Override
            public void onButtonClick(int buttonIndex) {
                vibratePhone();
                switch (buttonIndex) {
                    case TouchableCsLayout.INDEX_TOP:
                        //DPAD_UP
                        viewModel.sendKeyCode(KeyEvent.KEYCODE_DPAD_UP);
                        break;
                    case TouchableCsLayout.INDEX_BOTTOM:
                        //DPAD_DOWN
                        viewModel.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
                        break;
                    case TouchableCsLayout.INDEX_LEFT:
                        //DPAD_LEFT
                        viewModel.sendKeyCode(KeyEvent.KEYCODE_DPAD_LEFT);
                        break;
                    case TouchableCsLayout.INDEX_RIGHT:
                        //DPAD_RIGHT
                        viewModel.sendKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT);
                        break;
                    case TouchableCsLayout.INDEX_CENTER:
                        //DPAD_CENTER
                        viewModel.sendKeyCode(KeyEvent.KEYCODE_DPAD_CENTER);
                        break;
                }
            }

            @Override
            public void onButtonLongClick(int buttonIndex) {

            }
        });

        // Text is forwarded in MODE_SEND_CONTEXT only while isSend is true, that is, not between
        // an Enter and the next text change.
        etKeyboard.setInterceptor(new FadingTextView.Interceptor() {
            @Override
            public boolean onText(CharSequence text) {
                if (isSend) {
                    sendInputText(MODE_SEND_CONTEXT, 0, text.toString());
                }

                return false;
            }

            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Back is caught on release before the IME handles it, and it closes the input
                // panel.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        clearEtFocus();
                    }
                }
                return false;
            }
        });

        etKeyboard.addTextChangedListener(new TextWatcher() {
            // The text length before each change, sent along with the new text; for example,
            // deleting one letter from "abc" records 3, and afterTextChanged then sends
            // (MODE_PRE_ENTER, 3, "ab").
            int deletesurroudinglength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                      /*
                    在 EditText 的文本改变之前被调用。
                        s：即将发生改变的原始文本。
                        start：被替换字符的起始位置。
                        count：被替换的字符数。
                        after：新文本的长度。
                    */
                //记录删除前的文本长度
                deletesurroudinglength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /*
                在 EditText 的文本改变时被调用，用于处理具体的文本变化。
                    s：当前的文本内容。
                    start：被替换字符的起始位置。
                    before：被替换的字符数。
                    count：新字符的数量。
                */
            }

            @Override
            public void afterTextChanged(Editable s) {
                /*
                在 EditText 的文本改变后被调用。
                    s：当前的文本内容。
                */
                if (!isSend) {
                    isSend = true;
                }
                sendInputText(MODE_PRE_ENTER, deletesurroudinglength, s.toString());
            }
        });

        etKeyboard.setOnEditorActionListener((v, actionId, event) -> {

            // GO with text sends ENTER and pauses onText forwarding, while GO on an empty field
            // closes the panel; returning true consumes every editor action, not only GO.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (!v.getText().toString().isEmpty()) {
                    viewModel.sendKeyCode(KeyEvent.KEYCODE_ENTER);
                    isSend = false;
                } else {
                    clearEtFocus();
                }
            }
            return true;
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_remote_back:
                viewModel.sendKeyCode(KeyEvent.KEYCODE_BACK);
                vibratePhone();
                break;
            case R.id.btn_remote_home:
                viewModel.sendKeyCode(KeyEvent.KEYCODE_HOME);
                vibratePhone();
                break;
            case R.id.btn_remote_keyboard:
                // This button opens RemoteAppActivity instead of showing the text panel.
                vibratePhone();
                startActivity(new Intent(this, RemoteAppActivity.class));
                break;
            case R.id.btn_remote_menu:
                viewModel.sendKeyCode(KEY_NOWADA_MENU);
                vibratePhone();
                break;
            case R.id.btn_remote_picmode:
                viewModel.sendKeyCode(KEY_NOWADA_PICMODE);
                // Steps one past the shared mode and wraps past PIC_MODE_FAR: from PIC_MODE_FAR,
                // FAR+1 exceeds FAR, so the next mode is PIC_MODE_NEAR; this relies on the mode
                // constants ascending by one from NEAR to FAR.
                curPicMode = MirrorConstants.carPicMode + 1;
                if (curPicMode > MsgKey.Value.PIC_MODE_FAR) {
                    curPicMode = MsgKey.Value.PIC_MODE_NEAR;
                }
                toastCarPic(curPicMode);
                updateCarModeUI(curPicMode);
                vibratePhone();
                break;
            case R.id.btn_remote_power:
                vibratePhone();
                // The power button sends the sleep key code, not KEYCODE_POWER.
                viewModel.sendKeyCode(KEY_SLEEP);
                break;
            case R.id.btn_remote_vol_down:
                viewModel.sendKeyCode(KeyEvent.KEYCODE_VOLUME_DOWN);
                vibratePhone();
                break;
            case R.id.btn_remote_vol_mute:
                viewModel.sendKeyCode(KeyEvent.KEYCODE_VOLUME_MUTE);
                vibratePhone();
                break;
            case R.id.btn_remote_vol_up:
                viewModel.sendKeyCode(KeyEvent.KEYCODE_VOLUME_UP);
                vibratePhone();
                break;
            case R.id.btn_toolbar_back:
                finish();
                break;
            case R.id.btn_toolbar_more:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Delete is forwarded as a key only when the field is empty, so the remote side deletes;
        // while there is text, deletions reach the remote through the text watcher instead.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (etKeyboard.getText().length() <= 0) {
                viewModel.sendKeyCode(keyCode);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private void sendInputText(int mode, int number, String text) {
        viewModel.sendInputText(mode, number, text);
    }

    /**
     * Disabling the field keeps it from taking focus again until activateInput re-enables it.
     */
    private void clearEtFocus() {
        etKeyboard.clearFocus();
        etKeyboard.setEnabled(false);
        llKeyboard.setVisibility(View.GONE);
    }

    /**
     * The field is enabled before requestFocus because a disabled view cannot take focus; the
     * cursor is then put at the end of the text.
     */
    private void activateInput() {
        etKeyboard.setEnabled(true);
        etKeyboard.requestFocus();
        etKeyboard.performClick();
        etKeyboard.setSelection(etKeyboard.getText().length());
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(etKeyboard, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Does nothing when vibration is off; otherwise it makes a 100 ms one-shot, using
     * VibrationEffect with the default amplitude on API 26 and up, and the older vibrate call
     * below that.
     */
    private void vibratePhone() {

        if (!enableVibrate) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator.hasAmplitudeControl()) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(100);
            }
        } else {
            vibrator.vibrate(100);
        }
    }

    /**
     * Delivered on the main thread so that it can update views; it acts only when the shared mode
     * differs from curPicMode, so a change the button already made is not toasted again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void remoteControlEventSubscribe(EventCollections event) {
        // event mark 2: car picture mode changed
        switch (event.getEventMark()) {
            case EventCollections.EVENT_CAR_PIC_MODE_CHANGED:
                if (curPicMode != MirrorConstants.carPicMode) {
                    toastCarPic(MirrorConstants.carPicMode);
                    updateCarModeUI(MirrorConstants.carPicMode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records picModel as curPicMode; any value other than NEAR or FAR shows the standard icon.
     */
    private void updateCarModeUI(int picModel) {
        curPicMode = picModel;
        int btnBg = R.drawable.ic_remote_pic_standard;
        switch (picModel) {
            case MsgKey.Value.PIC_MODE_NEAR:
                btnBg = R.drawable.ic_remote_pic_near;
                break;
            case MsgKey.Value.PIC_MODE_FAR:
                btnBg = R.drawable.ic_remote_pic_far;
                break;
        }
        btnCarPicMode.setImageResource(btnBg);
    }

    /**
     * Shows the mode label for 2500 ms; removing the pending hide first restarts the timer, so
     * quick repeated taps keep the label up until 2.5 s after the last one.
     */
    private void toastCarPic(int picModel) {
        String txt = getString(R.string.remote_mode_standard);
        switch (picModel) {
            case MsgKey.Value.PIC_MODE_NEAR:
                txt = getString(R.string.remote_mode_near);
                break;
            case MsgKey.Value.PIC_MODE_FAR:
                txt = getString(R.string.remote_mode_far);
                break;
        }
        tvPicMode.setText(txt);
        tvPicMode.setVisibility(View.VISIBLE);
        mHandler.removeMessages(MSG_HIDE_TOAST);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 2500);
    }

    @Override
    protected int getContent() {
        return R.layout.activity_remote_control;
    }
}
