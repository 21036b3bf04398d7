// Stand-in for the PLC's web server, not a PLC: answers SSIConnector's POSTs to /READPI and /WRITEPI
// from three memory areas I, Q and M, all zero at start, behind HTTP basic authentication.
// Start: java stubs/plc/PlcServer.java PORT LOGIN PASSWORD
package plc;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlcServer {

	private static final Pattern ADDRESS = Pattern.compile("([IQM])([XBWD])(\\d+)(?:\\.([0-7]))?");
	private static final int AREA_SIZE = 1024;
	private static final String WRITE_RESPONSE = "<html><body>Error in Referer-URL</body></html>";

	private final Map<String, ByteBuffer> areas = new HashMap<>();
	private final HttpServer server;

	public PlcServer(int port, String login, String password) throws IOException {
		for (String area : new String[] { "I", "Q", "M" })
			areas.put(area, ByteBuffer.allocate(AREA_SIZE));
		BasicAuthenticator authenticator = new BasicAuthenticator("PLC") {
			public boolean checkCredentials(String user, String pass) {
				return login.equals(user) && password.equals(pass);
			}
		};
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/READPI", exchange -> answer(exchange, false)).setAuthenticator(authenticator);
		server.createContext("/WRITEPI", exchange -> answer(exchange, true)).setAuthenticator(authenticator);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void answer(HttpExchange exchange, boolean write) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2)
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
		}
		int status = 200;
		String text;
		try {
			if (write) {
				store(form.get("ADR1"), form.get("VALUE1"));
				text = WRITE_RESPONSE;
			} else text = String.format(form.get("FORMAT"), load(form.get("ADR")));
		} catch (RuntimeException e) {
			status = 400;
			text = "Error: " + e;
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// A bit address needs its ".bit", the other types have none.
	private Matcher parse(String address) {
		Matcher m = ADDRESS.matcher(address == null ? "" : address);
		if (!m.matches() || m.group(2).equals("X") != (m.group(4) != null))
			throw new IllegalArgumentException("invalid address " + address);
		return m;
	}

	private long load(String address) {
		Matcher m = parse(address);
		ByteBuffer area = areas.get(m.group(1));
		int index = Integer.parseInt(m.group(3));
		switch (m.group(2)) {
			case "X":
				return area.get(index) >> Integer.parseInt(m.group(4)) & 1;
			case "B":
				return area.get(index);
			case "W":
				return area.getShort(index);
			default:
				return area.getInt(index);
		}
	}

	private void store(String address, String value) {
		Matcher m = parse(address);
		ByteBuffer area = areas.get(m.group(1));
		int index = Integer.parseInt(m.group(3));
		switch (m.group(2)) {
			case "X":
				int bit = 1 << Integer.parseInt(m.group(4));
				switch (Integer.parseInt(value)) {
					case 0:
						area.put(index, (byte) (area.get(index) & ~bit));
						break;
					case 1:
						area.put(index, (byte) (area.get(index) | bit));
						break;
					default:
						throw new IllegalArgumentException("invalid bit " + value);
				}
				break;
			case "B":
				area.put(index, Byte.parseByte(value));
				break;
			case "W":
				area.putShort(index, Short.parseShort(value));
				break;
			default:
				area.putInt(index, Integer.parseInt(value));
		}
	}

	public static void main(String[] args) throws IOException {
		PlcServer plc = new PlcServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("PLC web server stand-in listening on 127.0.0.1:" + plc.getPort());
	}
}
