/*
 * Puts a custom KeyboardView at the bottom of the activity's content frame and turns its key
 * presses into edits of one EditText. Two layouts are used: provinces when the cursor is at the
 * start, and letters and digits after it. update() picks the layout from the cursor after each
 * edit, and the mode-change key flips it by hand.
 */
package com.britelix.utils;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.britelix.ucam_phone.R;

/**
 * 车牌号键盘: 第一位是省份简称, 之后是字母和数字. 显示在 Activity 底部, 代替系统输入法.
 */
public class KeyboardUtil {

	private Activity mActivity;
	private EditText mEditText;
	private KeyboardView mKeyboardView;
	private Keyboard mProvinceKeyboard;
	private Keyboard mNumberKeyboard;

	public KeyboardUtil(Activity activity, EditText editText) {
		mActivity = activity;
		mEditText = editText;
		mProvinceKeyboard = new Keyboard(activity, R.xml.keyboard_province);
		mNumberKeyboard = new Keyboard(activity, R.xml.keyboard_number);
		// Starts hidden. showKeyboard must be called to display it.
		mKeyboardView = new KeyboardView(activity, null);
		mKeyboardView.setPreviewEnabled(false);
		mKeyboardView.setVisibility(View.GONE);
		mKeyboardView.setOnKeyboardActionListener(mListener);
		// Added to the root content frame with bottom gravity, so it sits over the bottom of the
		// existing layout.
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		content.addView(mKeyboardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		update();
	}

	/** 输入框不弹出系统输入法 */
	public void hideSoftInputMethod() {
		// The system input method no longer opens on focus, leaving this keyboard as the input.
		mEditText.setShowSoftInputOnFocus(false);
	}

	public void showKeyboard() {
		mKeyboardView.setVisibility(View.VISIBLE);
	}

	public void hideKeyboard() {
		mKeyboardView.setVisibility(View.GONE);
	}

	/** 光标在开头时显示省份键盘, 否则显示字母数字键盘 */
	public void update() {
		// The cursor is at 0 or before any text, for example with an empty field.
		mKeyboardView.setKeyboard(mEditText.getSelectionStart() <= 0 ? mProvinceKeyboard : mNumberKeyboard);
	}

	private KeyboardView.OnKeyboardActionListener mListener = new KeyboardView.OnKeyboardActionListener() {
		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			Editable editable = mEditText.getText();
			// getSelectionStart returns -1 when there is no cursor, so this clamps it to 0.
			int start = Math.max(mEditText.getSelectionStart(), 0);
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				if (start > 0) {
					// Deletes the one character before the cursor. At position 0 nothing happens.
					editable.delete(start - 1, start);
				}
			} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
				// Flips the layout by hand and returns before update(), so the choice is not reset
				// by the cursor.
				mKeyboardView.setKeyboard(mKeyboardView.getKeyboard() == mProvinceKeyboard
						? mNumberKeyboard : mProvinceKeyboard);
				return;
			} else if (primaryCode == Keyboard.KEYCODE_DONE) {
				hideKeyboard();
				return;
			} else {
				// The key code is taken as a character and inserted at the cursor.
				editable.insert(start, Character.toString((char) primaryCode));
			}
			// After the first character the cursor moves past 0, so the letter and digit layout
			// appears. Deleting back to 0 brings the province layout back.
			update();
		}

		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}
	};
}
