/*
 * Checks that UCamNet, built on a Robolectric application context, writes its parameter INI and
 * serves named files from the update folder over a loopback TCP port. The test writes a 20000-byte
 * file under the update path, starts the server through sendUserImage, and connects twice through
 * ask. A known name must answer with an 8-byte length, then exactly that many bytes, then end of
 * stream. An unknown name must close the connection without sending anything. Stopping the server
 * must reset the reported port to 0.
 */
package com.britelix.ucam_phone.device.ucam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.britelix.utils.MainUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UCamNetTest {
	/**
	 * The caller owns the returned socket and must close it, which the try-with-resources blocks
	 * below do. The name is sent as one line and flushed, so the server can read it before any
	 * reply.
	 */
	private static Socket ask(int port, String name) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		PrintWriter pw = new PrintWriter(s.getOutputStream());
		pw.println(name);
		pw.flush();
		return s;
	}

	@Test
	public void fileServerSendsAnUpdateFileByNameWithItsLength() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File img = new File(MainUtils.getUpdatePath(ctx), "user/user_img.jpg");
		img.getParentFile().mkdirs();
		byte[] data = new byte[20000];
		// Filling with i*7 cut to a byte gives varying content, so a shifted or short transfer
		// fails assertArrayEquals. For example, i=37 gives 259, which is stored as 3.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		Files.write(img.toPath(), data);

		UCamNet net = new UCamNet(ctx);
		String ini = new String(Files.readAllBytes(new File(MainUtils.getNetParamFile(ctx)).toPath()),
				StandardCharsets.UTF_8);
		// The constructor's INI must open with the [sys] header and carry a vercode key on a later
		// line.
		assertTrue(ini, ini.startsWith("[sys]\n") && ini.contains("\nvercode="));

		// the camera's request for the user picture (type 1003) starts the server and offers the file
		net.sendUserImage();
		// The port is only known after sendUserImage has started the server, and it must fall in
		// 9600 to 9699.
		int port = net.getFileServerPort();
		assertTrue(String.valueOf(port), port >= 9600 && port < 9700);
		try (Socket s = ask(port, "user_img.jpg")) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			// DataInputStream reads the length as 8 big-endian bytes, so the server must write it
			// in that form before the content.
			assertEquals(data.length, in.readLong());
			byte[] got = new byte[data.length];
			in.readFully(got);
			assertArrayEquals(data, got);
			// Getting -1 here shows the server closed right after the last content byte, with
			// nothing trailing.
			assertEquals(-1, in.read());
		}
		// an unknown name gets no length: the connection just closes
		try (Socket s = ask(port, "nothing.zip")) {
			// Fewer than 8 bytes before the close raise EOFException, which is the expected path.
			// Reading any length fails the test.
			new DataInputStream(s.getInputStream()).readLong();
			fail("a length for a missing file");
		} catch (EOFException expected) {
		}
		net.stopFileServerThread();
		assertEquals(0, net.getFileServerPort());
	}
}
