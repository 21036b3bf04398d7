/*
 * Drives the SSIConnector singleton against a PlcServer on a local port and checks the success
 * flags and values its ConnectorListener callbacks report. Each callback appends its kind, success
 * and value to calls, so one list assertion checks both the order and the content of the results.
 * The connector is shared, so connect() resets the address, credentials and timeout before each
 * test, undoing what the failure tests change.
 */
package main.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.java.SSIConnector.AddressType;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import plc.PlcServer;

@RunWith(RobolectricTestRunner.class)
public class SSIConnectorTest {

	// Reserved characters of a URL, which the password must pass through untouched
	private static final String PASSWORD = "p@ss#w%rd";
	/**
	 * Started once for the whole class; port 0 lets the OS pick a free port, which getPort reads
	 * back.
	 */
	private static PlcServer plc;
	private final SSIConnector connector = SSIConnector.getInstance();
	private final List<String> calls = new ArrayList<>();
	private final ConnectorListener listener = new ConnectorListener() {
		public void onWriteComplete(boolean success) { calls.add("write " + success); }
		public void onReadBoolComplete(boolean success, boolean value) { calls.add("bool " + success + " " + value); }
		public void onReadByteComplete(boolean success, byte value) { calls.add("byte " + success + " " + value); }
		public void onRead16Complete(boolean success, short value) { calls.add("16 " + success + " " + value); }
		public void onRead32Complete(boolean success, int value) { calls.add("32 " + success + " " + value); }
	};

	@BeforeClass
	public static void startPlc() throws Exception {
		plc = new PlcServer(0, "admin", PASSWORD);
	}

	@Before
	public void connect() {
		connector.setCredentials("127.0.0.1:" + plc.getPort(), "admin", PASSWORD);
		connector.setTimeout(5000);
	}

	// Idles the main looper, where the tasks hand on their results, until count calls came or 5 s passed.
	private void await(int count) throws InterruptedException {
		// At most 100 rounds of 50 ms, so 5 s; running out only ends the wait, and the assertion
		// that follows reports any missing calls.
		for (int i = 0; i < 100 && calls.size() < count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void readsBackWhatItWrote() throws Exception {
		connector.writeValueBool(AddressType.Output, 2, 5, true, listener);
		connector.writeValueByte(AddressType.Input, 3, (byte) -7, listener);
		connector.writeValue16(AddressType.Memory, 10, (short) 4660, listener);
		connector.writeValue32(AddressType.Memory, 20, -123456789, listener);
		// Waiting for all four writes keeps each read from running ahead of the write it checks.
		await(4);
		connector.readValueBool(AddressType.Output, 2, 5, listener);
		connector.readValueByte(AddressType.Input, 3, listener);
		connector.readValue16(AddressType.Memory, 10, listener);
		connector.readValue32(AddressType.Memory, 20, listener);
		// Reads the first byte of the 16-bit value: 4660 is 0x1234, stored high byte first, so the
		// byte at address 10 is 0x12, which is 18.
		connector.readValueByte(AddressType.Memory, 10, listener);
		await(9);
		assertEquals(Arrays.asList("write true", "write true", "write true", "write true",
				"bool true true", "byte true -7", "16 true 4660", "32 true -123456789", "byte true 18"), calls);
	}

	@Test
	public void reportsFailures() throws Exception {
		// Address 5000 lies past the server's 1024-byte area, so the server answers with an error
		// and the read reports failure with value 0.
		connector.readValueByte(AddressType.Memory, 5000, listener);
		await(1);
		// A wrong password fails the server's basic authentication, so the write reports false.
		connector.setCredentials("127.0.0.1:" + plc.getPort(), "admin", "wrong");
		connector.writeValue16(AddressType.Memory, 10, (short) 1, listener);
		await(2);
		assertEquals(Arrays.asList("byte false 0", "write false"), calls);
	}

	@Test
	public void readFailsAfterTimeout() throws Exception {
		// The socket accepts connections but never answers, so only the timeout can end the read;
		// 300 ms is the lower bound and 3 s a margin below await's 5 s.
		try (ServerSocket silent = new ServerSocket(0)) {
			connector.setCredentials("127.0.0.1:" + silent.getLocalPort(), "admin", "secret");
			connector.setTimeout(300);
			long start = System.currentTimeMillis();
			connector.readValue32(AddressType.Memory, 0, listener);
			await(1);
			long elapsed = System.currentTimeMillis() - start;
			assertEquals(Arrays.asList("32 false 0"), calls);
			assertTrue("failed after " + elapsed + " ms", elapsed >= 300 && elapsed < 3000);
		}
	}

	@Test
	public void sendsNothingWithoutIp() throws Exception {
		connector.setCredentials("", "admin", "secret");
		connector.writeValue32(AddressType.Memory, 0, 1, listener);
		// No callback comes here, so await runs its full 5 s, giving a late callback time to
		// arrive before the empty list is checked.
		await(1);
		assertEquals(Arrays.asList(), calls);
	}
}
