/*
 * Drives the plate-number keyboard end to end under Robolectric. A KeyboardUtil is attached to an
 * EditText in a real activity, and its KeyboardView is found as the last child of the content
 * frame. Key presses are then fed straight into the view's action listener. The assertions follow
 * both the EditText text and which Keyboard object the view shows as keys and deletes go in.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyboardUtilTest {

	/** 车牌号: 先输入省份, 再输入字母数字; 删除回到省份键盘 */
	@Test
	public void typesPlateNumber() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText edit = new EditText(activity);
		activity.setContentView(edit);
		KeyboardUtil keyboard = new KeyboardUtil(activity, edit);
		// Called before showKeyboard so the system soft keyboard stays off for this EditText,
		// which the assertFalse on getShowSoftInputOnFocus then checks.
		keyboard.hideSoftInputMethod();
		keyboard.showKeyboard();
		assertFalse(edit.getShowSoftInputOnFocus());

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The keyboard view is taken as the last child of the content frame, so this lookup
		// depends on showKeyboard adding it after the EditText.
		KeyboardView view = (KeyboardView) content.getChildAt(content.getChildCount() - 1);
		assertEquals(View.VISIBLE, view.getVisibility());
		// KeyboardView offers no public getter for its listener, so it is fetched by reflection
		// and onKey is called directly instead of simulating touches.
		Method getListener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		getListener.setAccessible(true);
		KeyboardView.OnKeyboardActionListener listener =
				(KeyboardView.OnKeyboardActionListener) getListener.invoke(view);

		Keyboard province = view.getKeyboard();
		assertEquals('京', province.getKeys().get(0).codes[0]);
		listener.onKey('粤', null);
		// Kept so it can be compared by identity later: after the deletes the view must show this
		// same object, not a new one.
		Keyboard number = view.getKeyboard();
		listener.onKey('B', null);
		listener.onKey('1', null);
		assertEquals("粤B1", edit.getText().toString());
		// Two deletes take "粤B1" down to "粤", and the letters-and-digits keyboard stays while a
		// province character remains.
		listener.onKey(Keyboard.KEYCODE_DELETE, null);
		listener.onKey(Keyboard.KEYCODE_DELETE, null);
		assertEquals(number, view.getKeyboard());
		listener.onKey(Keyboard.KEYCODE_DELETE, null);
		assertEquals("", edit.getText().toString());
		assertEquals(province, view.getKeyboard());

		keyboard.hideKeyboard();
		assertEquals(View.GONE, view.getVisibility());
	}
}
