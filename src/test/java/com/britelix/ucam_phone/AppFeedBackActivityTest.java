/*
 * Robolectric tests of the feedback form. submit fills the content and QQ fields, presses the
 * submit button and returns the newest toast. Three bad inputs must each give their own toast and
 * leave the screen open. A good form with a phone number must thank the user, close the screen and
 * deliver a mail that readMailbox fetches over POP3.
 */
package com.britelix.ucam_phone;

import static com.britelix.ucam_phone.AboutTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;

/** Feedback: the form's checks, and the mail that the mail stand-in receives. */
@RunWith(RobolectricTestRunner.class)
public class AppFeedBackActivityTest {

	/**
	 * The mailbox address doubles as the POP3 user name and password.
	 */
	private static final String MAILBOX = "feedback@mailbox.example";

	private Activity mActivity;

	@Before
	public void setUp() {
		stubs.Servers.start();
		mActivity = Robolectric.buildActivity(AppFeedBackActivity.class).setup().get();
	}

	private String submit(String content, String qq) {
		((EditText) mActivity.findViewById(R.id.et_wt_content)).setText(content);
		((EditText) mActivity.findViewById(R.id.ed_qq)).setText(qq);
		mActivity.findViewById(R.id.bt_tj).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void formChecks() {
		// Long content with a three-digit QQ fails on the QQ, and short content with a valid QQ
		// fails on detail.
		assertEquals("请输入QQ号！", submit("行车记录仪无法连接手机", "123"));
		assertEquals("请描述详细信息！", submit("连不上", "123456"));
		assertEquals("请输入反馈内容！", submit("", "123456"));
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void sentMailArrives() throws Exception {
		((EditText) mActivity.findViewById(R.id.ed_phone)).setText("13800000000");
		assertEquals("非常感谢您提出的宝贵意见！", submit("行车记录仪无法连接手机热点", "123456"));
		assertTrue(mActivity.isFinishing());
		final String[] text = new String[1];
		// The one-element array lets the lambda hand back the text it read.
		waitFor(() -> (text[0] = readMailbox()) != null);
		assertTrue(text[0], text[0].contains("电话: 13800000000\nQQ: 123456\n内容： 行车记录仪无法连接手机热点"));
	}

	/** The mailbox's newest mail over POP3 from the stand-in, or null while there is none. */
	private static String readMailbox() {
		try {
			Store store = Session.getInstance(new Properties()).getStore("pop3");
			store.connect("smtp.mailbox.example", 110, MAILBOX, MAILBOX);
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			Message[] messages = inbox.getMessages();
			// The newest mail is the last in the folder; its content is read as plain text.
			String text = messages.length == 0 ? null : (String) messages[messages.length - 1].getContent();
			store.close();
			return text;
		} catch (Exception e) {
			return null;
		}
	}
}
