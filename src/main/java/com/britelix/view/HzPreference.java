/*
 * A settings row whose right side can show an icon, a switch or a seek bar. Each setter stores
 * state, and notifyChanged asks the list to rebind the row. onBindView then applies all the stored
 * state to the row view each time it is bound. The internal listeners copy user changes back into
 * the fields before calling the caller's listener, so a rebind shows what the user last set.
 */
package com.britelix.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.britelix.ucam_phone.R;

/**
 * 设置行：图标、标题、说明，右侧为开关、滑动条或箭头图标(由调用者设置的内容决定显示哪一种)。
 */
public class HzPreference extends Preference {
	/**
	 * 0 hides the icon.
	 */
	private int mOptId = 0;						//右侧图标
	private boolean mbSwitch = false;			//显示开关
	private boolean mbSwitchOn = false;
	private boolean mbSeekBar = false;			//显示滑动条
	private int mProgress = 0;
	private int mMax = 100;
	private boolean mbSeekBarEnable = true;
	private CompoundButton.OnCheckedChangeListener mCheckedListener;
	private SeekBar.OnSeekBarChangeListener mSeekBarListener;
	private TextView mSummaryView;

	public HzPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.hz_preference);
	}

	public void setOptId(int resId) {
		mOptId = resId;
		notifyChanged();
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mCheckedListener = listener;
		// Setting a listener also makes the switch visible.
		mbSwitch = true;
		notifyChanged();
	}

	/** 设置开关状态, 不触发监听 */
	public void setSwitchOn(boolean on) {
		mbSwitch = true;
		mbSwitchOn = on;
		notifyChanged();
	}

	public void setSeekbarProgress(int progress, int max) {
		// Setting progress also makes the seek bar visible. The stored max is applied at the next
		// bind.
		mbSeekBar = true;
		mProgress = progress;
		mMax = max;
		notifyChanged();
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		mSeekBarListener = listener;
		notifyChanged();
	}

	public void setSeekBarEnable(boolean enable) {
		mbSeekBarEnable = enable;
		notifyChanged();
	}

	/** 只更新显示的说明文字(拖动滑动条时) */
	public void updateSummy(String summary) {
		// Changes only the last bound view and does not call notifyChanged, so no rebind
		// interrupts an ongoing drag. Before the first bind it does nothing.
		if (mSummaryView != null) {
			mSummaryView.setText(summary);
			mSummaryView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mSummaryView = (TextView) view.findViewById(android.R.id.summary);

		ImageView opt = (ImageView) view.findViewById(R.id.hz_pre_opt);
		if (mOptId != 0) {
			opt.setImageResource(mOptId);
			opt.setVisibility(View.VISIBLE);
		} else {
			opt.setVisibility(View.GONE);
		}

		Switch sw = (Switch) view.findViewById(R.id.hz_pre_switch);
		// The listener is removed before the state is restored. Otherwise setChecked would report
		// the restore to the caller as if the user had toggled the switch.
		sw.setOnCheckedChangeListener(null);
		sw.setChecked(mbSwitchOn);
		sw.setVisibility(mbSwitch ? View.VISIBLE : View.GONE);
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stored so the next bind restores the same state.
				mbSwitchOn = isChecked;
				if (mCheckedListener != null) {
					mCheckedListener.onCheckedChanged(buttonView, isChecked);
				}
			}
		});

		SeekBar seekBar = (SeekBar) view.findViewById(R.id.hz_pre_seekbar);
		// Cleared for the same reason as the switch. Max is set before progress so the progress is
		// not clamped by the previous max.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(mMax);
		seekBar.setProgress(mProgress);
		seekBar.setEnabled(mbSeekBarEnable);
		seekBar.setVisibility(mbSeekBar ? View.VISIBLE : View.GONE);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Stored so the next bind restores the position.
				mProgress = progress;
				if (mSeekBarListener != null) {
					mSeekBarListener.onProgressChanged(seekBar, progress, fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (mSeekBarListener != null) {
					mSeekBarListener.onStartTrackingTouch(seekBar);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mSeekBarListener != null) {
					mSeekBarListener.onStopTrackingTouch(seekBar);
				}
			}
		});
	}
}
