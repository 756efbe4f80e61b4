/*
 * Sends one plain-text mail over SMTP on the shared HttpUtils pool thread, so the caller never
 * blocks and gets no result. The one address is both sender and recipient. Session properties are
 * built fresh for each call, and any failure while building or sending is only logged.
 */
package com.britelix.mail;

import java.util.Date;
import java.util.Properties;

import android.util.Log;

import com.britelix.utils.HttpUtils;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * 发送邮件 (意见反馈): a plain text mail over SMTP to the feedback mailbox's server, sent on a pool thread.
 */
public class SendMailUtil {

	private static final String TAG = "SendMailUtil";
	private static final String SMTP_HOST = "smtp.mailbox.example";
	private static final String SMTP_PORT = "25";
	private static final String SUBJECT = "意见反馈";

	public static void send(final String to, final String text) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Properties props = new Properties();
					props.put("mail.smtp.host", SMTP_HOST);
					props.put("mail.smtp.port", SMTP_PORT);
					// Both timeouts are in milliseconds, so a server that does not answer releases
					// the pool thread after about ten seconds.
					props.put("mail.smtp.connectiontimeout", "10000");
					props.put("mail.smtp.timeout", "10000");
					MimeMessage message = new MimeMessage(Session.getInstance(props));
					// the mailbox sends to itself
					message.setFrom(new InternetAddress(to));
					message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
					// Subject and body are both encoded as UTF-8 so the non-ASCII subject and any
					// non-ASCII text arrive intact.
					message.setSubject(SUBJECT, "UTF-8");
					message.setText(text, "UTF-8");
					message.setSentDate(new Date());
					Transport.send(message);
				} catch (Exception e) {
					// Every failure ends here, such as an unreachable host or a rejected address;
					// send has no way to report it to its caller.
					Log.e(TAG, "send mail failed", e);
				}
			}
		});
	}
}
