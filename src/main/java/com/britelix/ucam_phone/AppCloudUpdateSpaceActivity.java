/*
 * Presents the cloud-storage upgrade screen: it loads purchasable storage packages into a
 * selectable grid, shows the user's used space, capacity and expiry, and starts payment for the
 * chosen package through the WeChat SDK. Each network call runs as a Runnable on
 * HttpUtils.sThreadPool, and the results are posted back through mHandler so that views and the
 * adapter change only on the UI thread. A package request that succeeds with the app installed
 * stores its prepay id, and the next onResume then queries that order. onResume also refreshes the
 * user info each time, from the server or from the cached userinfo.json when the request fails.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.forum.ForumUserInfo;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own back, submit and agreement clicks through onClick, while grid taps go straight
 * to the adapter's selection.
 */
public class AppCloudUpdateSpaceActivity extends Activity implements View.OnClickListener {
    /**
     * Stays null until a pay response returns code 1 with the WeChat app installed; checkPayStatus
     * does nothing while it is null.
     */
    private String mPrePlayid = null;
    private GridView    mShopGridView;
    private IWXAPI                  iwxapi;//微信api
    /**
     * Replaced by a new ForumUserInfo on every getUserFormJson call, on the pool thread, and read
     * by the UI-thread Runnable posted afterwards.
     */
    private ForumUserInfo mUserInfo;
    private GoodsItemAdapter mGoodsItemAdapter;
    private TextView mCurUsedView;//已使用空间
    private TextView mCurTimeView;//有效期
    private TextView mCurSizeView;//容量


    /**
     * Created during construction on the main thread, so every post from the pool threads runs on
     * the UI thread, where views and Toasts must be touched.
     */
    private Handler mHandler = new Handler();
    /**
     * Meant to keep getUser_2 from queuing a second fetch while one is in progress; it is set and
     * cleared inside the pooled Runnable.
     */
    private boolean mbGetUserInfo = false;

    /**
     * Sets up the window, the title bar, the grid and the click handlers, registers the app with
     * the WeChat SDK, and then starts the package download.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title feature must be requested before setContentView; the title layout itself
        // is applied after it, through setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        //设置不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_forum_update_cloud);

        // Registers this screen with the app's ActivityManager; onDestroy hands it back through
        // finishActivity.
        ActivityManager.get().addActivity(this);

        //如果版本大于等于21，就可以实现沉浸式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar colour set below only takes effect while
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and the translucent status flag is cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(0xFFFFFFFF);
            //需要在M版(Android 6.0)Theme.Light的才可以
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the light-status-bar flag, the default white icons would vanish against
                // the white bar set above.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        //自定义标题栏
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        View backView = findViewById(R.id.app_back);
        backView.setOnClickListener(this);

        View menuView = findViewById(R.id.app_menu);
        menuView.setVisibility(View.INVISIBLE);

        TextView titleTV = (TextView)findViewById(R.id.app_title);
        titleTV.setText(R.string.forum_used_cloudspace_update);

        mShopGridView = (GridView) findViewById(R.id.cloud_buy_goods_grid);
        mGoodsItemAdapter = new GoodsItemAdapter(this);
        mShopGridView.setAdapter(mGoodsItemAdapter);
        // A tap only moves the highlight; nothing is bought until the submit button is pressed.
        mShopGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                mGoodsItemAdapter.setSelected(position);
            }
        });

        View shopBtnView = findViewById(R.id.cloud_buy_submit);
        shopBtnView.setOnClickListener(this);

        View xyView = findViewById(R.id.cloud_xiyi);
        xyView.setOnClickListener(this);

        mCurUsedView = (TextView)findViewById(R.id.cloud_cur_used);
        mCurTimeView = (TextView)findViewById(R.id.cloud_cur_pay);
        mCurSizeView = (TextView)findViewById(R.id.cloud_cur_pay_size);

        // The API must be registered before any PayReq is sent in onClick.
        iwxapi = WXAPIFactory.createWXAPI(AppCloudUpdateSpaceActivity.this, "YOUR_WECHAT_APP_ID", true);
        iwxapi.registerApp("YOUR_WECHAT_APP_ID"); //注册到微信

        getShopping();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    /**
     * On API 25 and below, any font scale above 1 is forced back to 1 in the shared resources, so
     * system font size does not enlarge this layout; newer versions get the same effect in
     * attachBaseContext.
     */
    @Override
    public Resources getResources() {

        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT <= 25) {
            if (configuration.fontScale > 1){
                configuration.fontScale = 1;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }

        return resources;
    }

    //系统设置改变字体引起的效果
    @Override
    protected void attachBaseContext(Context newBase) {
        // On versions above 25 the context is wrapped in a configuration whose fontScale is 1, so
        // text ignores the system font-size setting.
        if (Build.VERSION.SDK_INT > 25) {
            Configuration newConfig = newBase.getResources().getConfiguration();
            newConfig.fontScale=1;

            super.attachBaseContext(newBase.createConfigurationContext(newConfig));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs first so that, after returning from the WeChat app, the stored order is queried; it
        // returns at once if no payment was started.
        checkPayStatus();

        getUser_2();
    }

    /**
     * One storage package from volume.php; volume is shown through formatMSize, so it is read as
     * megabytes, and pricediscount is the price sent to the pay endpoint.
     */
    class GoodsItem {
        String sid;
        String volume;
        String price;
        String pricediscount;
        String type;
        String desc;
        boolean brecommend;
    }

    /**
     * Holds the package list and one selected index; the highlight in getView comes from that
     * index, and getSelected returns it to the submit handler.
     */
    private class GoodsItemAdapter extends BaseAdapter {
        private ArrayList<GoodsItem> datalist = new ArrayList<GoodsItem>();
        private Context mContext;
        /**
         * Starts at -1 (nothing selected), which getSelected reports as null.
         */
        private int mSelPosition=-1;

        public GoodsItemAdapter(Context context) {
            mContext = context;
        }

        /**
         * Ids outside the list keep the previous selection, but the grid is still refreshed; for
         * example, setSelected(-1) on an empty list leaves the index unchanged.
         */
        public void setSelected(int id) {
            if (id >= 0 && id < datalist.size()) {
                mSelPosition = id;
            }
            notifyDataSetChanged();
        }

        /**
         * GoodsItem does not override equals, so contains only rejects the very same instance, not
         * a second item with equal fields.
         */
        public boolean addItem(GoodsItem newitem) {
            if (!datalist.contains(newitem)) {
                datalist.add(newitem);
                return true;
            }
            return false;
        }

        public GoodsItem getSelected() {
            // 没有有效的选中项时返回null
            if (mSelPosition < 0 || mSelPosition >= datalist.size()) {
                return null;
            }
            return datalist.get(mSelPosition);
        }

        /**
         * The selected index is not reset here; getSelected's range check and the setSelected that
         * follows in getShopping cover a shorter list.
         */
        public void removeAll() {
            datalist.clear();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled views through the ViewHolder stored as the tag, so findViewById runs
         * only when a view is first inflated.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_forum_update_cloud_item, viewGroup, false);
                holder = new ViewHolder();
                holder.frame = convertView.findViewById(R.id.cloud_item_frame);
                holder.recommend = convertView.findViewById(R.id.volume_recommend);
                holder.volumeView = (TextView)convertView.findViewById(R.id.volume_size);
                holder.priceView = (TextView)convertView.findViewById(R.id.price);
                holder.pricediscountView = (TextView)convertView.findViewById(R.id.price_discount);
                holder.descView = (TextView)convertView.findViewById(R.id.desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            GoodsItem item = datalist.get(i);
            holder.pricediscountView.setText(item.pricediscount);

            // The full price is drawn struck through, and the discounted price is shown beside it
            // in pricediscountView.
            holder.priceView.setText("￥" + item.price);
            // 中划线
            holder.priceView.getPaint().setFlags(holder.priceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.descView.setText(item.desc);
            holder.volumeView.setText(item.volume);
            // The raw text is shown first and replaced by the formatted size when present; a
            // non-empty volume must be numeric, because Double.valueOf throws otherwise. For
            // example, "2048" becomes "2.0G".
            if (!TextUtils.isEmpty(item.volume)) {
                double size = Double.valueOf(item.volume);
                holder.volumeView.setText(formatMSize(size));
            }

            if (item.brecommend) {
                holder.recommend.setVisibility(View.VISIBLE);
            } else {
                holder.recommend.setVisibility(View.GONE);
            }
            // Both branches are needed because recycled views keep the selected state of the row
            // they last showed.
            if (mSelPosition == i) {
                holder.frame.setSelected(true);
            } else {
                holder.frame.setSelected(false);
            }

            return convertView;
        }

        /**
         * Caches one item's child views so that rebinding does not search the view tree again.
         */
        class ViewHolder {
            View frame;
            View recommend;
            TextView volumeView;
            TextView priceView;
            TextView pricediscountView;
            TextView descView;
        }
    }

    /**
     * The submit case picks the app-payment or QR-code flow by whether the WeChat app is
     * installed, and runs the chosen flow on the pool.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;

            case R.id.cloud_buy_submit: {
                // A null item means no valid selection, so a Toast is shown and nothing is sent.
                final GoodsItem selGoodsItem = mGoodsItemAdapter.getSelected();
                if (selGoodsItem == null) {
                    Toast.makeText(this, "未选择要购买的商品", Toast.LENGTH_SHORT).show();
                    break;
                }

                Runnable run;
                // With the app installed, the server returns signed prepay fields for an in-app
                // PayReq; without it, the request adds trade=NATIVE and expects a code_url for a
                // QR page instead.
                if (iwxapi.isWXAppInstalled()) {
                    run = new Runnable() {
                        @Override
                        public void run() {
                            Map<String,String> inputMap = new HashMap<String,String>();
                            inputMap.put("username",AppPreference.get().getUserName());
                            inputMap.put("usertoken",AppPreference.get().getUserToken());
                            inputMap.put("volume",selGoodsItem.volume);
                            inputMap.put("price",selGoodsItem.pricediscount);
                            inputMap.put("id",selGoodsItem.sid);
                            // The user's stored name and token identify the buyer, and the package
                            // id, volume and discounted price describe the order.
                            String text = HttpUtils.submitText("https://sns.example/api/2020/wechatpay/pay.php", inputMap);

                            String prepayId ="";
                            String nonceStr ="";
                            String timeStamp="";
                            String sign="";
                            String msg = "未连接到网络， 登录失败！";
                            int rs = 0;
                            // Responses that are empty or shorter than 5 characters are not
                            // parsed, so rs stays 0 and the default network-failure message is
                            // shown.
                            if (!TextUtils.isEmpty(text) && text.length() > 4) {
                                JSONObject jobj = null;

                                try {
                                    jobj = new JSONObject(text);
                                    rs = jobj.optInt("code");
                                    msg = jobj.optString("msg");
                                    // The four signed fields are read only when code is 1, the
                                    // only case in which a PayReq is sent.
                                    if (rs == 1) {
                                        prepayId = jobj.getString("prepayid");
                                        nonceStr = jobj.getString("noncestr");
                                        timeStamp = jobj.getString("timestamp");
                                        sign = jobj.getString("sign");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The message is copied into a final local so the UI-thread Runnable
                            // can capture it; the Toast has to be shown from the main looper.
                            final String result = msg;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AppCloudUpdateSpaceActivity.this, result, Toast.LENGTH_SHORT).show();
                                }
                            });

                            if (rs == 1) {//是微信账号就调微信
                                // Storing the prepay id here lets checkPayStatus query this order
                                // when the activity resumes after the WeChat app returns.
                                mPrePlayid = prepayId;
                                PayReq request = new PayReq(); //调起微信APP的对象
                                request.appId = "YOUR_WECHAT_APP_ID";
                                request.partnerId = "YOUR_PARTNER_ID";
                                request.prepayId = prepayId;  //返回的交易号
                                // The SDK expects this constant package value, alongside the
                                // server-signed prepayId, nonceStr, timeStamp and sign.
                                request.packageValue = "Sign=WXPay"; //固定值
                                request.nonceStr = nonceStr; //随即字符串
                                request.timeStamp = timeStamp; //时间戳
                                request.sign = sign; //签名加密

                                iwxapi.sendReq(request);//发送调起微信的请求
                            }
                        }
                    };
                } else {
                    run = new Runnable() {
                        @Override
                        public void run() {
                            Map<String,String> inputMap = new HashMap<String,String>();
                            inputMap.put("username",AppPreference.get().getUserName());
                            inputMap.put("usertoken",AppPreference.get().getUserToken());
                            inputMap.put("volume",selGoodsItem.volume);
                            inputMap.put("price",selGoodsItem.pricediscount);
                            inputMap.put("id",selGoodsItem.sid);
                            // Added only in this branch, so the server answers with a QR-code URL
                            // rather than app prepay fields.
                            inputMap.put("trade","NATIVE");
                            String text = HttpUtils.submitText("https://sns.example/api/2020/wechatpay/pay.php", inputMap);

                            String url = "";
                            String msg = "未连接到网络， 登录失败！";
                            int rs = 0;
                            if (!TextUtils.isEmpty(text) && text.length() > 4) {
                                JSONObject jobj = null;

                                try {
                                    jobj = new JSONObject(text);
                                    rs = jobj.optInt("code");
                                    msg = jobj.optString("msg");
                                    if (rs == 1) {
                                        url = jobj.getString("code_url");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            final String result = msg;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AppCloudUpdateSpaceActivity.this, result, Toast.LENGTH_SHORT).show();
                                }
                            });

                            // AppCloudPayActivity receives the URL as the "code_url" extra; when
                            // no URL came back, only the Toast is shown.
                            if (!TextUtils.isEmpty(url)) {//有二维码链接就打开扫码支付页面
                                Intent it=new Intent();
                                it.setClass(AppCloudUpdateSpaceActivity.this, AppCloudPayActivity.class);
                                it.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                it.putExtra("code_url",url);
                                startActivity(it);
                            }
                        }
                    };
                }
                // Both flows make network requests, so they run on the shared pool and not on the
                // UI thread.
                HttpUtils.sThreadPool.execute(run);
            }
            break;

            // Opens AppWebViewActivity with viewtype 3 in its extras.
            case R.id.cloud_xiyi: {
                Intent it = new Intent();
                it.setClass(AppCloudUpdateSpaceActivity.this, AppWebViewActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                AppPreference.get().getCurDeviceMode();
                it.putExtra("viewtype", 3);
                startActivity(it);
            }
                break;
        }
    }

    /**
     * Requests the first page of 20 orders of type "volume" with status "9" for the stored user
     * id; it only parses the response code.
     */
    public void getOrderList() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Map<String,String> inputMap = new HashMap<String,String>();
                inputMap.put("user_id",AppPreference.get().getUserId());
                inputMap.put("page","1");
                inputMap.put("number","20");
                inputMap.put("type","volume");
                inputMap.put("status","9");
                String text = HttpUtils.submitText("https://sns.example/api/2020/order-list.php", inputMap);

                if (!TextUtils.isEmpty(text) && text.length() > 4) {
                    try {
                        JSONObject jobj = new JSONObject(text);
                        jobj.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        HttpUtils.sThreadPool.execute(run);
    }

    /**
     * Downloads the package list with an empty form, builds the GoodsItem objects off the UI
     * thread, and passes the finished list to the adapter on the UI thread.
     */
    public void getShopping() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Map<String,String> inputMap = new HashMap<String,String>();
                String text = HttpUtils.submitText("https://sns.example/api/2020/volume.php", inputMap);

                int rs = 0;
                if (!TextUtils.isEmpty(text) && text.length() > 4) {
                    JSONObject jobj = null;

                    try {
                        jobj = new JSONObject(text);
                        rs = jobj.optInt("code");
                        // Any code other than 1 shows the failure Toast; an empty or very short
                        // response shows nothing at all.
                        if (rs == 1) {
                            final ArrayList<GoodsItem> items = new ArrayList<GoodsItem>();

                            JSONArray array = jobj.getJSONArray("data");
                            // Every listed key is read with getString, so one missing key throws
                            // JSONException and the whole list is dropped without a Toast.
                            for (int i=0;i<array.length();i++) {
                                JSONObject j = array.getJSONObject(i);
                                GoodsItem item = new GoodsItem();
                                item.sid = j.getString("id");
                                item.volume = j.getString("volume");
                                item.price = j.getString("price");
                                item.pricediscount = j.getString("price_discount");
                                item.type = j.getString("type");
                                item.desc = j.getString("desc");
                                items.add(item);
                            }

                            // Only the last package is flagged as recommended, which matches the
                            // default selection made below.
                            if (items.size() > 0) {
                                GoodsItem item = items.get(items.size()-1);
                                item.brecommend = true;
                            }

                            mHandler.post( new Runnable() {
                                @Override
                                public void run() {
                                    // The list is rebuilt on the UI thread so the adapter never
                                    // changes while the grid reads it; for example, with 3 items
                                    // the selection becomes index 2, and with 0 items
                                    // setSelected(-1) leaves the selection unchanged.
                                    mGoodsItemAdapter.removeAll();
                                    for (GoodsItem item : items) {
                                        mGoodsItemAdapter.addItem(item);
                                    }
                                    // 默认选中最后一个
                                    mGoodsItemAdapter.setSelected(mGoodsItemAdapter.getCount()-1);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String result = "获取数据失败！";
                                    Toast.makeText(AppCloudUpdateSpaceActivity.this, result, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        HttpUtils.sThreadPool.execute(run);
    }

    //支付返回后在onResume中查询订单
    private void checkPayStatus() {
        // Sends the stored prepay id to order-details.php on the pool; only the response code is
        // parsed.
        if (mPrePlayid == null) {
            return;
        }

        Runnable run = new Runnable() {
            @Override
            public void run() {
                Map<String,String> inputMap = new HashMap<String,String>();
                inputMap.put("prepayid",mPrePlayid);
                String text = HttpUtils.submitText("https://sns.example/api/2020/order-details.php", inputMap);

                if (!TextUtils.isEmpty(text) && text.length() > 4) {
                    try {
                        JSONObject jobj = new JSONObject(text);
                        jobj.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        HttpUtils.sThreadPool.execute(run);
    }

    /**
     * Replaces mUserInfo with a new ForumUserInfo before parsing, so malformed JSON leaves an
     * object that holds only the user id, with every other field at its default.
     */
    public void getUserFormJson(String json) {
        // Input shorter than 5 characters is ignored, which also covers a missing cache file read
        // as empty text.
        if (TextUtils.isEmpty(json) || json.length() < 5) {
            return;
        }

        try {

            mUserInfo = new ForumUserInfo();
            mUserInfo.mUserID = AppPreference.get().getUserId();

            JSONObject obj = new JSONObject(json);
            mUserInfo.mUserName = obj.getString("author_name");

            String avatar = obj.getString("author_avatar");
            if (!avatar.isEmpty() && avatar.startsWith("https")) {
                avatar.replace("https", "http");
            }

            // Each counter is parsed on its own, so a missing or non-integer value falls back to 0
            // without aborting the rest.
            try {
                String post = obj.getString("post_number");
                mUserInfo.mPostNum = Integer.valueOf(post);
            } catch (Exception e) {
                mUserInfo.mPostNum = 0;
            }
            try {
                String follower =obj.getString("follower_number");
                mUserInfo.mFollowerNum = Integer.valueOf(follower);
            } catch (Exception e) {
                mUserInfo.mFollowerNum = 0;
            }
            try {
                String following = obj.getString("following_number");
                mUserInfo.mFollowingNum = Integer.valueOf(following);
            } catch (Exception e) {
                mUserInfo.mFollowingNum = 0;
            }

            try {
                String like = obj.getString("like_number");
                mUserInfo.mLikeNum = Integer.valueOf(like);
            } catch (Exception e) {
                mUserInfo.mLikeNum = 0;
            }
            try {
                String tip = obj.getString("tips_number");
                mUserInfo.mTipNum = Integer.valueOf(tip);
            } catch (Exception e) {
                mUserInfo.mTipNum = 0;
            }

            // The storage fields are set only when their keys exist, so the UI code falls back to
            // its defaults when they are absent.
            if (obj.has("volume")) {
                try {
                    String volume = obj.getString("volume");
                    mUserInfo.mVolumeSize = volume;
                } catch (Exception e) {
                    mUserInfo.mVolumeSize = "";
                }
            }

            if (obj.has("count_size")) {
                try {
                    String volume = obj.getString("count_size");
                    mUserInfo.mTotalSize = volume;
                } catch (Exception e) {
                    mUserInfo.mVolumeSize = "";
                }
            }
            if (obj.has("volume_id")) {
                try {
                    String volume = obj.getString("volume_id");
                    mUserInfo.mVolumeID = volume;
                } catch (Exception e) {
                    mUserInfo.mVolumeSize = "";
                }
            }
            if (obj.has("volume_time")) {
                try {
                    String volume = obj.getString("volume_time");
                    mUserInfo.mVolumeTime = volume;
                } catch (Exception e) {
                    mUserInfo.mVolumeSize = "";
                }
            }

            // With Android's org.json, a JSON null read through getString comes back as the text
            // "null", which is why the display code also checks for that text.
            if (obj.has("current_size")) {
                String current = obj.getString("current_size");
                mUserInfo.mUsedSize = current;
            }
            // 原创
            try {
                String works = obj.getString("post_public_number");
                mUserInfo.mWorksNum = Integer.valueOf(works);
            } catch (Exception e) {
                mUserInfo.mWorksNum = 0;
            }

            // 云端
            try {
                String cloud = obj.getString("post_private_number");
                mUserInfo.mCloudNum = Integer.valueOf(cloud);
            } catch (Exception e) {
                mUserInfo.mCloudNum = 0;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user info on the pool, caching or reading back userinfo.json, and then fills the
     * three storage TextViews on the UI thread.
     */
    public void getUser_2() {
        if (mbGetUserInfo) {
            return;
        }

        Runnable run = new Runnable() {
            @Override
            public void run() {
                // The flag is raised only once the Runnable starts and is cleared at its end; a
                // call made while it is set returns straight away.
                mbGetUserInfo = true;
                Map<String,String> inputMap = new HashMap<String,String>();
                inputMap.put("author_id",AppPreference.get().getUserId());
                String text = HttpUtils.submitText("https://sns.example/api/new/userinfo.php", inputMap);

                int rs = 0;
                if (!TextUtils.isEmpty(text) && text.length() > 4) {
                    JSONObject jobj = null;
                    try {
                        jobj = new JSONObject(text);
                        rs = jobj.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 请求失败时使用缓存的用户信息
                String userpath = MainUtils.getCachePath(AppCloudUpdateSpaceActivity.this) + "/userinfo.json";
                // A successful response is written to the cache before it is parsed; any failure
                // falls back to the last saved copy.
                if (rs == 1) {
                    MainUtils.saveJsonText(userpath, text);
                    getUserFormJson(text);
                } else {
                    String str = MainUtils.getJsonText(userpath);
                    getUserFormJson(str);
                }

                // If neither the server nor the cache gave usable text, mUserInfo can still be
                // null, and the views keep their current text.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ( mUserInfo == null) {
                            return;
                        }
                        double curused = 0;
                        // The default capacity is 52428800 bytes, which formatDataSize shows as
                        // "50M".
                        double totalsize = 50 * 1024  * 1024;

                        if (!TextUtils.isEmpty(mUserInfo.mUsedSize) && !"null".equals(mUserInfo.mUsedSize)) {
                            curused = Double.valueOf(mUserInfo.mUsedSize);
                            // Used sizes below 20 are scaled by 1048576 before formatting; for
                            // example, 5 becomes 5242880, which formatDataSize shows as "5M".
                            if (curused < 20) {
                                curused *= 1024 * 1024;
                            }
                        }
                        if (!TextUtils.isEmpty(mUserInfo.mVolumeSize) && !"null".equals(mUserInfo.mVolumeSize)) {
                            totalsize = Double.valueOf(mUserInfo.mVolumeSize);
                        }
                        mCurUsedView.setText(formatDataSize(curused) + "/" + formatDataSize(totalsize));

                        // The expiry line needs both volume_time and volume_id; if either is
                        // missing, the "无" text is shown.
                        if (!TextUtils.isEmpty(mUserInfo.mVolumeTime) && !TextUtils.isEmpty(mUserInfo.mVolumeID)) {
                            mCurTimeView.setText(formatDataSize(totalsize) + "(有效期至" + mUserInfo.mVolumeTime+ ")");
                        } else {
                            mCurTimeView.setText("无");
                        }
                        mCurSizeView.setText(formatDataSize(totalsize));
                    }
                });

                mbGetUserInfo = false;
            }
        };
        HttpUtils.sThreadPool.execute(run);
    }

    /**
     * Takes a byte count; values below 1048576 are shown as megabytes with one decimal, so 524288
     * gives "0.5M".
     */
    public static String formatDataSize(double num) {
        String dw[] = { "B", "K", "M", "G", "T", "PB", "EB", "ZB", "YB" };
        if (num < 1024 * 1024) {
            return String.format("%.1fM", num / 1024 / 1024);
        }
        int i = 0;
        // Divides by 1024 while the value is strictly above 1024, counting the steps into the unit
        // array; 52428800 goes to 51200, then to 50 with i=2, giving "50M", while exactly
        // 1073741824 stops at 1024 with i=2, giving "1024M".
        while (num > 1024) {
            num /= 1024;
            i++;
        }
        return String.format("%.0f%s", num, dw[i]);
    }

    /**
     * Takes a size already in megabytes, so values below 1024 print as they are with one decimal;
     * 500 gives "500.0M".
     */
    public static String formatMSize(double num) {
        String dw[] = { "M", "G", "T", "PB", "EB", "ZB", "YB" };
        if (num < 1024 ) {
            return String.format("%.1fM", num);
        }
        int i = 0;
        // Each division moves up one unit; 2048 becomes 2.0 with i=1, giving "2.0G", while exactly
        // 1024 does not enter the loop and prints "1024.0M".
        while (num > 1024) {
            num /= 1024;
            i++;
        }
        return String.format("%.1f%s", num, dw[i]);
    }
}
