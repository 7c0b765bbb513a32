/*
 * Stand-in for the door server, not the real one: the real server commands other machines
 * (the doors), so it is not rebuilt here. This one listens on loopback, keeps its own user and
 * doors in memory, as whoever starts it gives them, and answers RelexService's four messages
 * (newline-delimited JSON) from that state.
 */
package doorserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorServer extends Thread {
	final ServerSocket serverSocket;
	final String username, password;
	// mac -> {mac, state, lock, description}
	final Map<String, JSONObject> doors = new LinkedHashMap<>();
	final List<Socket> clients = new ArrayList<>();

	public DoorServer(int port, String username, String password) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.username = username;
		this.password = password;
		setDaemon(true);
	}

	/** A door of its own; description is the hex of the name's bytes, as the protocol sends it. */
	public synchronized void addDoor(String mac, String state, String lock, String description)
			throws JSONException {
		doors.put(mac, new JSONObject().put("mac", mac).put("state", state).put("lock", lock)
				.put("description", description));
	}

	public synchronized JSONObject door(String mac) {
		return doors.get(mac);
	}

	public void run() {
		try {
			while (true) {
				Socket client = serverSocket.accept();
				synchronized (this) {
					clients.add(client);
				}
				new Thread(() -> serve(client)).start();
			}
		} catch (IOException closed) {
		}
	}

	void serve(Socket client) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
				StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				JSONObject reply = answer(new JSONObject(line));
				if (reply != null) {
					out.write(reply + "\n");
					out.flush();
				}
			}
		} catch (IOException | JSONException gone) {
		}
	}

	synchronized JSONObject answer(JSONObject request) throws JSONException {
		JSONObject reply = new JSONObject().put("cmd_type", request.getInt("cmd_type"));
		switch (request.getInt("cmd_type")) {
		case 1:
			boolean ok = username.equals(request.optString("username"))
					&& password.equals(request.optString("password"));
			return reply.put("result", ok ? "ok" : "fail");
		case 3:
			return reply.put("doorlist", new JSONArray(doors.values()));
		case 2: {
			JSONObject door = doors.get(request.getString("mac"));
			if (door == null) {
				return null;
			}
			String action = request.getString("action");
			door.put("state", action).put("lock", action.equals("lock") ? "on" : "off");
			return reply.put("mac", door.get("mac")).put("state", door.get("state"))
					.put("lock", door.get("lock"));
		}
		case 5: {
			JSONObject door = doors.get(request.getString("mac"));
			if (door == null) {
				return null;
			}
			door.put("description", request.getString("description"));
			return reply.put("object_type", "door").put("mac", door.get("mac"))
					.put("description", door.get("description"));
		}
		default:
			return null;
		}
	}

	/** The server goes away: it stops listening and drops its connections. */
	public synchronized void close() throws IOException {
		serverSocket.close();
		for (Socket client : clients) {
			client.close();
		}
	}
}
