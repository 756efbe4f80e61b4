/*
 * Lets the user enter a carmark and an optional phone number for the camera last used, then sends
 * a bind command to it through the shared CamWrapper instance. Camera status arrives on onStatus,
 * is copied into a Bundle and passed through mHandler to parsegetStatus, so parsing and any view
 * work run on the handler's thread. A bind reply that is treated as success saves the captured
 * values in GPCamBindPreference and closes the screen. Callbacks are registered in onResume and
 * cleared in onPause, and onPause also asks the camera to save settings once a bind has succeeded.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.KeyboardUtil;

import generalplus.com.GPCamLib.CamWrapper;

public class GPCamBindCarActivity extends Activity implements View.OnClickListener, CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {

    private final static String TAG = "Hz-GPCamSettingsActivity";
    private final static boolean DEBUG = false;

    /**
     * Message code that routes camera status from onStatus to mHandler.
     */
    private static final int HANDEL_SETTINGS_STATUS = 1;

    /**
     * Set only after a successful bind reply, so onPause asks the camera to save settings only in
     * that case.
     */
    private boolean bChangeSettings = false;

    private KeyboardUtil keyboardUtil;
    private EditText mEditTextCar;
    private EditText mEditTextPhone;
    private Button mSendBT;
    /**
     * Captured on submit so the bind reply handler can store the values that were actually sent.
     */
    private String mStrCarMark;
    private String mStrPhone;

    /**
     * Created without a Looper argument, so it uses the looper of the thread that constructs the
     * activity, and status from the camera library is handled there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDEL_SETTINGS_STATUS) {
                Bundle b = msg.getData();
                parsegetStatus(b);
            }
        }
    };

    /**
     * On API 25 and lower, clamps any font scale above 1.0 back to 1.0 on every call, so larger
     * system text does not enlarge the layout; scales below 1.0 pass through unchanged.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && config.fontScale > 1.0f) {
            config.fontScale = 1.0f;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Above API 25 the base context is rebuilt with fontScale 1.0, which overrides both larger
        // and smaller system settings; that is why getResources only clamps on older versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1.0f;
            Context context = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to run before super.onCreate and setContentView, because window features must be
        // requested before any content is added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //保持亮屏
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bindcar);
        // The custom title layout can only be installed after the content view is set.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);

        //white status bar with dark icons
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(0xFFFFFFFF);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        TextView tv = (TextView)findViewById(R.id.app_title);
        tv.setText(R.string.gpcam_bind_device_title);

        CamWrapper.getComWrapperInstance().GPCamSendSetMode(3);

        mEditTextCar = (EditText)findViewById(R.id.edit_text_car);
        mEditTextCar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // When the car field gains focus, the in-app keyboard is shown and the system soft
        // keyboard is hidden. The null check covers focus changes that happen before keyboardUtil
        // exists.
        mEditTextCar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (keyboardUtil != null) {
                    if (hasFocus) {
                        keyboardUtil.showKeyboard();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditTextCar.getWindowToken(), 0);
                    } else {
                        keyboardUtil.hideKeyboard();
                    }
                }
            }
        });

        // Guarded so the keyboard is built only once per instance; it replaces the system input
        // method for the car field and is shown at once.
        if (keyboardUtil == null) {
            keyboardUtil = new KeyboardUtil(this, mEditTextCar);
            keyboardUtil.hideSoftInputMethod();
            keyboardUtil.showKeyboard();
        }

        mEditTextPhone = (EditText)findViewById(R.id.edit_text_phone);
        mSendBT = (Button)findViewById(R.id.bt_tj);
        mSendBT.setOnClickListener(this);

        // Prefills both fields from the stored entry of the last used device; an unknown device
        // gives empty strings from the preference lookups.
        String mac = AppPreference.get().getGpCamLastDevice();
        String carmark = GPCamBindPreference.get().getCarMark(mac);
        mEditTextCar.setText(carmark);
        // Places the cursor after the prefilled text.
        mEditTextCar.setSelection(mEditTextCar.length());
        keyboardUtil.update();

        String phone = GPCamBindPreference.get().getPhone(mac);
        mEditTextPhone.setText(phone);
    }

    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    /**
     * Callbacks are cleared while the activity is paused, so no status reaches a screen in the
     * background.
     */
    protected void onPause() {
        super.onPause();

        CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
        CamWrapper.getComWrapperInstance().setStatusCallback(null);

        if (bChangeSettings) {
            CamWrapper.getComWrapperInstance().GPCamSendSaveSettings();
        }
    }

    /**
     * Pairs with the clearing in onPause, so callbacks are active only while this activity is in
     * front.
     */
    protected void onResume() {
        super.onResume();

        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);
    }

    /**
     * Called by the camera library. Every argument is copied into a Bundle and posted to mHandler
     * rather than handled on the calling thread.
     */
    public void onStatus(int CmdIndex, int CmdType, int CmdMode, int CmdID, int DataSize, byte[] Data) {
        Message msg = new Message();
        msg.what = HANDEL_SETTINGS_STATUS;
        Bundle b = new Bundle();
        b.putInt("CmdIndex", CmdIndex);
        b.putInt("CmdType", CmdType);
        b.putInt("CmdMode", CmdMode);
        b.putInt("CmdID", CmdID);
        b.putInt("DataSize", DataSize);
        b.putByteArray("Data", Data);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * Reads only CmdType, CmdMode and Data. Type 2 replies in modes 0 to 4 are ignored. Mode 255
     * carries a two-byte id, and id 53 is handled as a bind success: the carmark and phone
     * captured in onClick are saved for the last device, a success toast is shown and the activity
     * closes. Type 3 messages carry a code that can close the connection.
     */
    private void parsegetStatus(Bundle b) {
        int CmdType = b.getInt("CmdType");
        int CmdMode = b.getInt("CmdMode");
        byte[] data = b.getByteArray("Data");

        if (CmdType == 2) {
            switch (CmdMode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    break;
                case 255:
                    byte[] cid = new byte[2];
                    // Expects the reply to carry at least two data bytes.
                    System.arraycopy(data, 0, cid, 0, 2);
                    short errorCid = CamWrapper.byteToShort(cid);

                    switch (errorCid) {
                        case 53:
                            bChangeSettings = true;
                            String mac = AppPreference.get().getGpCamLastDevice();
                            GPCamBindPreference.get().addCar(mac, mStrCarMark, mStrPhone);
                            // Posted rather than run inline, so the toast and finish happen after
                            // this message has finished processing.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GPCamBindCarActivity.this, R.string.user_bindsuccess, Toast.LENGTH_LONG).show();
                                    GPCamBindCarActivity.this.finish(); //直接跳出
                                }
                            });
                            break;
                    }
                    break;
            }
        } else if (CmdType == 3) {
            // Little-endian, with data[0] as the low byte: bytes 0xC0 and 0xFF give 0xC0 + (0xFF
            // << 8) = 0xFFC0.
            int cmd = (data[0]&0xFF)+((data[1]&0xFF)<<8);
            switch (cmd) {
                case 0xFFC0:
                case 0xFFC1:
                    // Either of these two codes disconnects from the camera and closes this
                    // screen.
                    CamWrapper.getComWrapperInstance().GPCamDisconnect(); //主动关闭连接
                    this.finish();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onHeartStatus(int lostTimes) {
        // Closes the screen when lostTimes is 0 or 1; any other count leaves it open.
        if (lostTimes == 1 || lostTimes == 0) {
            finish();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.app_menu:
                break;
            // An empty carmark is rejected first. The phone is optional, but when present it must
            // pass isNumber. Only then is the bind command sent, and its reply arrives later
            // through onStatus.
            case R.id.bt_tj:
                mStrCarMark = mEditTextCar.getEditableText().toString();
                mStrPhone = mEditTextPhone.getEditableText().toString();

                if (TextUtils.isEmpty(mStrCarMark)) {
                    Toast.makeText(this, R.string.gpcam_carmark_empty, Toast.LENGTH_LONG).show();
                } else {
                    if (!TextUtils.isEmpty(mStrPhone) && !isNumber(mStrPhone)) {
                        Toast.makeText(this, "手机号错误！", Toast.LENGTH_LONG).show();
                    } else {
                        CamWrapper.getComWrapperInstance().GPCamSendBind();
                    }
                }
                break;
        }
    }

    /**
     * True only for exactly 11 ASCII digits: "12345678901" passes, while "1234567890" (10 digits)
     * and "1234567890a" fail, and null or empty returns false.
     */
    public static boolean isNumber(String num) {
        if(TextUtils.isEmpty(num) || num.length() != 11) {
            return false;
        }
        return num.matches("[0-9]*");
    }
}
