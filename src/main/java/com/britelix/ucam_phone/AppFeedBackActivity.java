/*
 * Collects feedback text, a phone number and a QQ number, and mails them as one message through
 * SendMailUtil once the submit button's checks pass. onCreate sets up the custom title bar, a
 * white status bar, a live remaining-character counter on the content field and digit-only contact
 * fields; onClick handles back and submit. getResources and attachBaseContext hold the font scale
 * at 1.0 so system font size settings do not enlarge the layout. The activity registers with
 * ActivityManager in onCreate and unregisters in onDestroy.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.mail.SendMailUtil;
import com.britelix.utils.ActivityManager;

public class AppFeedBackActivity extends Activity implements View.OnClickListener {
	
	//反馈内容的最大字数
	private static final int MAX_COUNT = 200;
	private EditText mEtWTContent = null;
	private TextView mTextCount = null;
	private EditText mPhoneEdit = null;
	private EditText mQQEdit = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature has to be requested before the content is set, while its layout
		// can only be supplied after setContentView, which is why the title layout is installed
		// below.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);    	
		//注册Activity
        ActivityManager.get().addActivity(this);	
        //沉浸式 状态栏  黑色字体
        if (Build.VERSION.SDK_INT >= 21) {
        	View decorView = getWindow().getDecorView();
        	Window window = getWindow();
                 // setStatusBarColor only takes effect when the window draws system bar
                 // backgrounds and the translucent status flag is cleared.
                 window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                 window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                 window.setStatusBarColor(Color.WHITE);
         	if (Build.VERSION.SDK_INT>=23){
        		// Dark status bar icons are only available from API 23; on API 21 and 22 the white
        		// bar keeps its light icons.
        		decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        	}
        }
		findViewById(R.id.app_back).setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the menu's space in the title bar, so the title stays
		// in place.
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.app_title)).setText(R.string.forum_user_yjfk);

		     mEtWTContent = (EditText) findViewById(R.id.et_wt_content);
		     mTextCount = (TextView) findViewById(R.id.text_count);
		     mEtWTContent.addTextChangedListener(new TextWatcher() {
		           @Override
		           public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		           }

		           @Override
		           public void beforeTextChanged(CharSequence c, int i, int i1,int i2) {}

		           @Override
		           public void afterTextChanged(Editable editable) {
		         	  // The counter is recomputed after every edit, for example 185 typed
		         	  // characters show 15 remaining.
		         	  mTextCount.setText("剩余字数：" + (MAX_COUNT - editable.length()));
		           }
		        });

		     mPhoneEdit = (EditText) findViewById(R.id.ed_phone);
		     mPhoneEdit.setSingleLine();
		     // Number input brings up a digit keyboard for the phone and QQ fields.
		     mPhoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

		     mQQEdit = (EditText) findViewById(R.id.ed_qq);
		     mQQEdit.setSingleLine();
		     mQQEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		    findViewById(R.id.bt_tj).setOnClickListener(this);
	}

	
	 @Override
     public Resources getResources() {
     	Resources resources = super.getResources();
     	Configuration configuration = resources.getConfiguration();
     	if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.N_MR1){
     	     if(configuration.fontScale>1){
     	     	configuration.fontScale=1.0f;
     	     	resources.updateConfiguration(configuration, resources.getDisplayMetrics());
     	         }
     	}
     	return resources;
     }
     
     
     @Override
     protected void attachBaseContext(Context newBase) {
     	// Above API 25 the scale is forced to 1.0 in every case, smaller values included, and the
     	// activity is attached to a context built from that configuration.
     	if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1){
     		Resources resources = newBase.getResources();
     		Configuration configuration = resources.getConfiguration();
     		configuration.fontScale=1.0f;
     		super.attachBaseContext(newBase.createConfigurationContext(configuration));
     	}else{
     	      super.attachBaseContext(newBase);
     	}
     }
     
     
     
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//取消注册Activity
    	ActivityManager.get().finishActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		 case R.id.bt_tj:
             String qq = mQQEdit.getEditableText().toString();
             String content = mEtWTContent.getEditableText().toString();
             // Checks run in order and each failure shows a prompt and stops: QQ must have at
             // least 4 characters (so "123" is rejected), then content must be non-empty, then at
             // least 7 characters long.
             if(TextUtils.isEmpty(qq)  || qq.length() < 4) {
            	 Toast.makeText(this, "请输入QQ号！", Toast.LENGTH_SHORT).show();
            	 break;
             }
             if(TextUtils.isEmpty(content)) {
            	 Toast.makeText(this, "请输入反馈内容！", Toast.LENGTH_SHORT).show();
            	 break;
             }
             if(content.length() < 7) {
            	 Toast.makeText(this, "请描述详细信息！", Toast.LENGTH_SHORT).show();
            	 break;
             }
            	 // The phone number is never checked and may be empty; the body puts phone, QQ and
            	 // content on separate lines, and the screen closes as soon as the send call
            	 // returns.
            	 SendMailUtil.send("feedback@mailbox.example","电话: "+mPhoneEdit.getEditableText().toString()+"\n" +
            			 "QQ: "+qq+"\n"+"内容： "+content+"\n");
            	 Toast.makeText(this, "非常感谢您提出的宝贵意见！", Toast.LENGTH_SHORT).show();
            	 finish();
            	 break;
		}
		
	}
}
