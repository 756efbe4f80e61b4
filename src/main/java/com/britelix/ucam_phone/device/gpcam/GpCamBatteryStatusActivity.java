/*
 * Shows a battery voltage chart built from a byte buffer passed in the launching Intent under
 * "data", with its length under "datalen". onCreate sets up a custom title bar and a white status
 * bar, checks the extras, and hands them to showBatteryChat. showBatteryChat decodes a start time
 * from the first six bytes and one voltage sample per later byte, thins long series toward 24
 * points, and fills the DrawLineChart and the start and end time labels. getResources and
 * attachBaseContext pin the font scale so the layout does not grow with the system font size: one
 * route runs below API 26 and the other from API 26.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.view.DrawLineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GpCamBatteryStatusActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, and setFeatureInt after it, so
        // the custom title layout is applied only once the content view is set.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_battery);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        // Registers the screen with the app's ActivityManager, and onDestroy hands it back through
        // finishActivity.
        ActivityManager.get().addActivity(this);

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            //取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.WHITE);

            // With a white status bar, the light-status-bar flag on Android 6.0 and later turns
            // the status icons dark so they stay visible.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

        }

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.app_title)).setText(R.string.settings_ssly_battery_title);

        Intent intent = this.getIntent();
        if (intent == null){
            finish();
            return;
        }

        byte[] batteryData = intent.getByteArrayExtra("data");
        int dataLen = intent.getIntExtra("datalen", 0);
        // The chart reads bytes 0-5 as a timestamp and samples from byte 8 onward, so a missing
        // buffer or a length under 6 closes the screen.
        if (batteryData == null || dataLen < 6){
            finish();
            return;
        } else {
            showBatteryChat(batteryData, dataLen);
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config=res.getConfiguration();
        // Below API 26, any font scale above 1 is lowered to 1 on every call by updating the
        // Resources in place, while a scale below 1 is left as it is.
        if (android.os.Build.VERSION.SDK_INT <= 25) {
            if (config.fontScale > 1) {
                config.fontScale = (float) 1.0;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }

        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 26, a context with fontScale forced to exactly 1.0 is built instead, so a small
        // system font is also raised to 1, unlike the path in getResources.
        if (android.os.Build.VERSION.SDK_INT > 25) {
            // apply app specific transform(from original Configuration) to Configuration,
            // and return transformed Configuration.
            Configuration config = newBase.getResources().getConfiguration();
            config.fontScale = (float) 1.0;

            // creates a new configuration context.
            // don't modify the Configuration object you passed to createConfigurationContext(Configuration).
            Context newContext = newBase.createConfigurationContext(config);

            super.attachBaseContext(newContext);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.app_back:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    /**
     * 将时间字符串（yyyy/MM/dd HH:mm:ss）转换为相对1970年的毫秒数差
     * @param strDate 日期时间字符串
     * @return 转换得到的时间差毫秒，出错时返回0
     */
    public long Date2ms(String strDate){
        //创建日期时间格式，例如：2019/04/02 08:23:45
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        // Any exception from parsing returns 0, so the caller gets the 1970 epoch instead of an
        // exception.
        long result = 0;
        try{
            Date date = formatter.parse(strDate);
            result = date.getTime();
        }catch(Exception e){
            return 0;
        }
        return result;
    }

    /**
     * 将相对1970年的毫秒数差转换为时间字符串（yyyy/MM/dd HH:mm:ss）
     * @param ms 相对1970年的毫秒数差
     * @return 转换得到的时间字符串(yyyy/MM/dd HH:mm:ss)
     */
    public String ms2Date(long ms){
        Date date = new Date(ms);
        // Uses the default time zone and locale, as Date2ms does, so converting a value there and
        // back gives the same wall-clock text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * 显示电池状况变化折线图
     * @param data 电池数据缓冲
     * @param dataLen 电池数据长度
     */
    public void showBatteryChat(byte[] data, int dataLen){
        String strStartTime = "----";
        String strStopTime = "----";

        // A first byte of 0xFF means no data: the method returns before touching the chart or the
        // time labels, which keep their layout values.
        if (data[0] == (byte)0xFF)
            return;

        // Fields are joined without zero padding, so bytes 19,4,2,8,23,45 give "2019/4/2 8:23:45".
        String strTime = (data[0] + 2000) + "/" + data[1] + "/" + data[2] + " " + data[3] + ":" + data[4] + ":" + data[5];

        ArrayList<Float> volts = new ArrayList<Float>();
        ArrayList<Float> times = new ArrayList<Float>();
        // Each byte from offset 8 is one sample slot. 0xFF slots are dropped but still advance the
        // time, so gaps stay visible on the time axis.
        for(int i = 8; i < dataLen; i++) {
            if (data[i] == (byte)0xFF)
                continue;
            // Voltage is byte/10 + 10, so 25 gives 12.5 and 0 gives 10.0. Time is half the slot
            // index, so the byte at offset 11 has time 1.5.
            float v = (data[i] / 10.0f) + 10.0f;
            volts.add(v);
            times.add((i - 8) * 0.5f);
        }

        // With fewer than two kept samples, both time labels stay "----".
        if (volts.size() > 1) {
            long start = Date2ms(strTime);
            // Ends 30 minutes after the last kept sample, skipped slots included: 4 samples end 2 hours after the start.
            long stop = start + (long)(times.get(times.size() - 1) * 2 + 1) * 30 * 60 * 1000;
            strStopTime = ms2Date(stop);
            strStartTime = strTime;
        }

        ArrayList<Float> output_volts = new ArrayList<Float>();
        ArrayList<Float> output_times = new ArrayList<Float>();
        if (volts.size() < 24) {
            output_volts.addAll(volts);
            output_times.addAll(times);
        } else if (volts.size() > 1){
            ArrayList<Float> tmpVolts = new ArrayList<Float>();

            // Counts distinct voltages by Float.equals and allows 24 minus that many repeats. The
            // output holds every value's first occurrence plus the earliest repeats, in their
            // original order.
            int pushCount = 0;
            for (int i = 0; i < volts.size(); i++){
                Float v = volts.get(i);
                if (!tmpVolts.contains(v)){
                    tmpVolts.add(v);
                }
            }
            pushCount = 24 - tmpVolts.size();

            // For example, 40 samples with 10 distinct values keep the 10 first occurrences and
            // the first 14 repeats, 24 points in all. With 30 distinct values pushCount is
            // negative, no repeats are kept, and 30 points remain.
            for (int i = 0; i < volts.size(); i++){
                 if (!output_volts.contains(volts.get(i))) {
                     output_volts.add(volts.get(i));
                     output_times.add(times.get(i));
                 } else {
                     if (pushCount > 0){
                         output_volts.add(volts.get(i));
                         output_times.add(times.get(i));
                         pushCount--;
                     }
                 }
            }
        }

        DrawLineChart lineChart = findViewById(R.id.line_graphic);
        // Voltages and times are added in pairs, so the value and name arrays stay index-aligned.
        lineChart.setValue(output_volts.toArray(new Float[output_volts.size()]));
        lineChart.setValueName(output_times.toArray(new Float[output_times.size()]));

        ((TextView)findViewById(R.id.start_time)).setText(strStartTime);
        ((TextView)findViewById(R.id.end_time)).setText(strStopTime);
    }
}
