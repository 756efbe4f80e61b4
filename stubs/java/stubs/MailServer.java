/*
 * Stand-in for the feedback mail server (the real one can't be had here): GreenMail, a served package that does a
 * mail server's work. It takes mail over SMTP on port 25 of the address that smtp.mailbox.example resolves to
 * (stubs/hosts, given with -Djdk.net.hosts.file) and hands each mailbox's mail out over POP3 on port 110 there
 * (the login and the password of a mailbox are its address). Started once per JVM by Servers.start().
 */
package stubs;

import java.net.InetAddress;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailServer {

	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperty("stubs.mail") != null) {
				return;
			}
			try {
				String addr = InetAddress.getByName("smtp.mailbox.example").getHostAddress();
				new GreenMail(new ServerSetup[] { new ServerSetup(25, addr, ServerSetup.PROTOCOL_SMTP),
						new ServerSetup(110, addr, ServerSetup.PROTOCOL_POP3) }).start();
				System.setProperty("stubs.mail", addr);
			} catch (Exception e) {
				throw new IllegalStateException("mail stand-in did not start", e);
			}
		}
	}
}
