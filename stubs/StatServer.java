// Stand-in for the stat server at http://stat.example/report. Run: java stubs/StatServer.java
// On port 80 it inflates each report, prints its header and events with their values, and answers 200.
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.InflaterInputStream;

public class StatServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/report", exchange -> {
			int status = 200;
			try {
				DataInputStream input = new DataInputStream(new InflaterInputStream(exchange.getRequestBody()));
				input.readInt();
				System.out.println("report from " + input.readUTF() + ", device " + input.readUTF() + ", extra \"" + input.readUTF() + "\"");
				for (int count = input.readInt(); count > 0; count--) {
					byte[] bytes = new byte[input.readInt()];
					input.readFully(bytes);
					DataInputStream event = new DataInputStream(new ByteArrayInputStream(bytes));
					StringBuilder line = new StringBuilder(bytes.length == 0 ? "  unknown event" : "  event type " + event.readInt() + " at " + event.readLong() + ":");
					while (event.available() > 0) {
						line.append(' ').append(value(event));
					}
					System.out.println(line);
				}
			} catch (IOException ex) {
				System.out.println("unreadable report: " + ex);
				status = 400;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	static String value(DataInputStream input) throws IOException {
		switch (input.readByte()) {
		case 'I':
			return String.valueOf(input.readInt());
		case 'D':
			return String.valueOf(input.readDouble());
		case 'S':
			return '"' + input.readUTF() + '"';
		case 'M':
			StringBuilder map = new StringBuilder("{");
			for (int n = input.readInt(); n > 0; n--) {
				map.append(value(input)).append('=').append(value(input)).append(n > 1 ? ", " : "");
			}
			return map.append('}').toString();
		default:
			return "null";
		}
	}
}
