// Stand-in for the dAmn chat server (chat.deviantart.com:3900): users and rooms from stubs/data, all state in memory.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A dAmn 0.3 server: packets end in a NUL, header lines, a blank line, then the body.
 *
 * Test-facing API:
 * - String issueToken(String user): the token `login` accepts for that user (null if unknown); the web stand-in hands out the same.
 * - List<String> received(String user): raw packets received from that user's connections, NUL stripped, in order
 *   (handshake and login included); void clearReceived() empties them.
 * - String title(String ns), String topic(String ns), List<String> members(String ns), String privClass(String ns, String user):
 *   ns is "chat:Botdom", "#Botdom", "Botdom" or "pchat:A:B"; null for an unknown room.
 * - void ping(String user): sends `ping` to the user's connections now.
 * A logged-in connection silent for -Dstubs.ping seconds (default 60) gets `ping`, and is dropped after as long again.
 * Refusals: send/kick/set -> "send NS\ne=not privileged|bad user|bad privclass|bad command|bad property";
 * join -> "join NS\ne=not privileged|bad namespace|already joined"; part/get of a room not joined -> "part|get NS\ne=not joined";
 * whois of a user not online -> "get login:NAME\np=info\ne=not online". A part reaches the others as "recv NS\n\npart NAME\n",
 * a lost connection as "...part NAME\nr=quit" (disconnect), "r=connection closed" or "r=timed out".
 */
public final class DamnServer {

	private static final String DEFAULT_CLASSES = "99:Founders,75:Operators,50:Members,25:Guests,1:Banned";
	private static final SecureRandom RANDOM = new SecureRandom();

	static final class User {
		String name, password, symbol, realname, typename, gpc;
		int icon;
	}

	static final class Room {
		String ns, owner = "", title = "", titleBy = "", topic = "", topicBy = "", def = "Guests";
		long titleTs, topicTs;
		final Map<String, Integer> classes = new LinkedHashMap<>(); // highest level first
		final Map<String, Integer> rights = new HashMap<>(Map.of("talk", 25, "set", 75, "kick", 75, "promote", 75, "admin", 99));
		final Map<String, String> pc = new TreeMap<>(); // lower-case user name -> class
		final List<Conn> conns = new ArrayList<>();
	}

	/** Packet as the server reads it: "cmd param", k=v lines, a blank line, the body. */
	static final class Pkt {
		String cmd, param = "", body = "";
		final Map<String, String> args = new HashMap<>();

		Pkt(String raw) {
			int i = raw.indexOf("\n\n");
			if (i >= 0)
				body = raw.substring(i + 2);
			String[] lines = (i < 0 ? raw : raw.substring(0, i)).split("\n");
			int sp = lines[0].indexOf(' ');
			cmd = sp < 0 ? lines[0] : lines[0].substring(0, sp);
			if (sp >= 0)
				param = lines[0].substring(sp + 1);
			for (int k = 1; k < lines.length; k++) {
				int e = lines[k].indexOf('=');
				if (e > 0)
					args.put(lines[k].substring(0, e), lines[k].substring(e + 1));
			}
		}

		String arg(String key) {
			return args.getOrDefault(key, "");
		}
	}

	final class Conn extends Thread {
		final Socket sock;
		final OutputStream out;
		User user;
		boolean shook, closed;
		long since, last = now(), lastMsg, pingAt;
		List<String> log = new ArrayList<>();

		Conn(Socket sock) throws IOException {
			this.sock = sock;
			out = new BufferedOutputStream(sock.getOutputStream());
			setDaemon(true);
		}

		@Override
		public void run() {
			try (InputStream in = new BufferedInputStream(sock.getInputStream())) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int x; (x = in.read()) >= 0; )
					if (x != 0)
						b.write(x);
					else {
						handle(this, b.toString(StandardCharsets.UTF_8));
						b.reset();
					}
			} catch (IOException | RuntimeException e) {
				// the client went away
			}
			close(this, "connection closed");
			try {
				sock.close();
			} catch (IOException e) {
			}
		}

		void send(String packet) {
			try {
				out.write((packet + "\0").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// the reader thread notices the closed socket
			}
		}
	}

	private final Map<String, User> users = new LinkedHashMap<>(); // lower-case name
	private final Map<String, Room> rooms = new LinkedHashMap<>(); // lower-case namespace
	private final Map<String, String> tokens = new HashMap<>(); // lower-case name -> token
	private final Map<String, List<String>> received = new HashMap<>();
	private final List<Conn> conns = new ArrayList<>(); // logged in, open
	private final long pingMillis = Long.getLong("stubs.ping", 60) * 1000;
	private final ServerSocket server = new ServerSocket();

	/** Reads users.txt and rooms.txt from the data folder. */
	public DamnServer(File data) throws IOException {
		// Accounts come only from users.txt, not from deviantART's real user base. Each line is
		// split on '|' into seven fields, and the password is kept as plain text for login().
		for (String line : lines(new File(data, "users.txt"))) {
			String[] f = line.split("\\|", -1);
			User u = new User();
			u.name = f[0];
			u.password = f[1];
			u.symbol = f[2];
			u.icon = Integer.parseInt(f[3]);
			u.realname = f[4];
			u.typename = f[5];
			u.gpc = f[6];
			users.put(u.name.toLowerCase(), u);
		}
		Room r = null;
		for (String line : lines(new File(data, "rooms.txt"))) {
			if (line.startsWith("[")) {
				r = new Room();
				r.ns = "chat:" + line.substring(1, line.length() - 1);
				rooms.put(r.ns.toLowerCase(), r);
				continue;
			}
			String k = line.substring(0, line.indexOf('=')), v = line.substring(line.indexOf('=') + 1);
			if (k.startsWith("user.")) {
				r.pc.put(k.substring(5).toLowerCase(), v);
				if (r.owner.isEmpty() && level(r, v) == top(r))
					r.owner = k.substring(5);
			} else if (k.equals("privclasses"))
				classes(r, v);
			else if (k.equals("default"))
				r.def = v;
			else if (k.equals("title"))
				r.title = v;
			else if (k.equals("topic"))
				r.topic = v;
			else
				r.rights.put(k, Integer.parseInt(v));
		}
		for (Room room : rooms.values()) {
			room.titleBy = room.topicBy = room.owner;
			room.titleTs = room.topicTs = now() / 1000;
		}
	}

	static List<String> lines(File f) throws IOException {
		List<String> l = new ArrayList<>();
		for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!s.isBlank() && !s.startsWith("#"))
				l.add(s.strip());
		return l;
	}

	private static void classes(Room r, String spec) {
		r.classes.clear();
		for (String c : spec.split(","))
			r.classes.put(c.substring(c.indexOf(':') + 1), Integer.parseInt(c.substring(0, c.indexOf(':'))));
	}

	static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Each token is a random number made here and kept in memory only while this server runs.
	 * Unlike the public dAmn service, no deviantART login issues it.
	 */
	static String token() {
		return new BigInteger(130, RANDOM).toString(36);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Listens on 127.0.0.1:port. */
	void start(int port) throws IOException {
		server.setReuseAddress(true);
		// The server binds only to the loopback address, so unlike the public dAmn server it can
		// be reached from this machine alone.
		server.bind(new InetSocketAddress("127.0.0.1", port));
		daemon(() -> {
			while (!server.isClosed())
				try {
					new Conn(server.accept()).start();
				} catch (IOException e) {
					// closed, or try the next one
				}
		});
		daemon(() -> {
			try {
				while (!server.isClosed()) {
					Thread.sleep(1000);
					tick();
				}
			} catch (InterruptedException e) {
			}
		});
	}

	/** Closes the port and every connection. */
	synchronized void stop() throws IOException {
		server.close();
		for (Conn c : conns)
			c.sock.close();
	}

	// ---- test-facing API

	public synchronized String issueToken(String user) {
		User u = user(user);
		return u == null ? null : tokens.computeIfAbsent(u.name.toLowerCase(), k -> token());
	}

	public synchronized List<String> received(String user) {
		return new ArrayList<>(received.getOrDefault(user.toLowerCase(), List.of()));
	}

	public synchronized void clearReceived() {
		for (List<String> l : received.values())
			l.clear();
	}

	public synchronized String title(String ns) {
		return room(ns) == null ? null : room(ns).title;
	}

	public synchronized String topic(String ns) {
		return room(ns) == null ? null : room(ns).topic;
	}

	public synchronized List<String> members(String ns) {
		if (room(ns) == null)
			return null;
		List<String> l = new ArrayList<>();
		for (User u : users(room(ns)))
			l.add(u.name);
		return l;
	}

	public synchronized String privClass(String ns, String user) {
		return room(ns) == null || user(user) == null ? null : cls(room(ns), user(user));
	}

	public synchronized void ping(String user) {
		for (Conn c : conns)
			if (c.user == user(user)) {
				c.send("ping\n");
				c.pingAt = now();
			}
	}

	// ---- for the web stand-in

	synchronized User user(String name) {
		return name == null ? null : users.get(name.toLowerCase());
	}

	/** The stored name of the user with that password, or null. */
	synchronized String login(String name, String password) {
		User u = user(name);
		return u != null && u.password.equals(password) ? u.name : null;
	}

	/** Rooms (not private chats) as {name, title, owner, user count}. */
	synchronized List<String[]> roomList() {
		List<String[]> l = new ArrayList<>();
		for (Room r : rooms.values())
			if (r.ns.startsWith("chat:"))
				l.add(new String[] { r.ns.substring(5), r.title, r.owner, "" + users(r).size() });
		return l;
	}

	// ---- rooms and classes

	private Room room(String ns) {
		return find(ns.startsWith("#") ? "chat:" + ns.substring(1) : ns.contains(":") ? ns : "chat:" + ns, null, false);
	}

	/** Orders two names the way dAmnClient.getPChatName does: case-insensitively, a prefix first. */
	private static String pair(String a, String b) {
		String x = a.toLowerCase(), y = b.toLowerCase();
		for (int i = 0; i < x.length(); i++) {
			if (i == y.length() || y.charAt(i) < x.charAt(i))
				return b + ":" + a;
			if (x.charAt(i) < y.charAt(i))
				return a + ":" + b;
		}
		return a + ":" + b;
	}

	/** The room named by ns, made when create is set; null when ns is not valid (for c's user, if c is given). */
	private Room find(String ns, Conn c, boolean create) {
		String[] p = ns.split(":", -1);
		User owner = null;
		if (p[0].equals("pchat") && p.length == 3 && user(p[1]) != null && user(p[2]) != null) {
			if (c != null && c.user != user(p[1]) && c.user != user(p[2]))
				return null;
			ns = "pchat:" + pair(user(p[1]).name, user(p[2]).name);
		} else if (p[0].equals("chat") && p.length == 2 && p[1].matches("[A-Za-z0-9_-]+"))
			owner = c == null ? null : c.user;
		else
			return null;
		Room r = rooms.get(ns.toLowerCase());
		if (r == null && create) {
			r = new Room();
			r.ns = ns;
			classes(r, DEFAULT_CLASSES);
			if (owner != null) {
				r.owner = owner.name;
				r.pc.put(owner.name.toLowerCase(), r.classes.keySet().iterator().next());
			}
			rooms.put(ns.toLowerCase(), r);
		}
		return r;
	}

	private static int top(Room r) {
		return r.classes.values().iterator().next();
	}

	private static String cls(Room r, User u) {
		return r.pc.getOrDefault(u.name.toLowerCase(), r.def);
	}

	private static int level(Room r, String cls) {
		return r.classes.getOrDefault(cls, 0);
	}

	private static int level(Room r, User u) {
		return level(r, cls(r, u));
	}

	private static boolean may(Room r, User u, String right) {
		return level(r, u) >= r.rights.get(right);
	}

	/** The next class above (or below) a level, or null. */
	private static String next(Room r, int level, boolean up) {
		String best = null;
		for (Map.Entry<String, Integer> e : r.classes.entrySet())
			if (up && e.getValue() > level)
				best = e.getKey();
			else if (!up && e.getValue() < level)
				return e.getKey();
		return best;
	}

	private static List<User> users(Room r) {
		List<User> l = new ArrayList<>();
		for (Conn c : r.conns)
			if (!l.contains(c.user))
				l.add(c.user);
		return l;
	}

	/** Sends "recv NS\n\nTEXT" to every connection in the room but those of the user skip. */
	private static void tell(Room r, User skip, String text) {
		for (Conn c : r.conns)
			if (c.user != skip)
				c.send("recv " + r.ns + "\n\n" + text);
	}

	private static String property(Room r, String p) {
		StringBuilder b = new StringBuilder("property " + r.ns + "\np=" + p + "\n");
		if (p.equals("title"))
			b.append("by=" + r.titleBy + "\nts=" + r.titleTs + "\n\n" + r.title);
		else if (p.equals("topic"))
			b.append("by=" + r.topicBy + "\nts=" + r.topicTs + "\n\n" + r.topic);
		else if (p.equals("privclasses")) {
			b.append('\n');
			for (Map.Entry<String, Integer> e : r.classes.entrySet())
				b.append(e.getValue() + ":" + e.getKey() + "\n");
		} else if (p.equals("members")) {
			b.append('\n');
			for (User u : users(r))
				b.append("member " + u.name + "\npc=" + cls(r, u) + "\nusericon=" + u.icon + "\nsymbol=" + u.symbol
						+ "\nrealname=" + u.realname + "\ntypename=" + u.typename + "\ngpc=" + u.gpc + "\n\n");
		} else
			return null;
		return b.toString();
	}

	// ---- packets

	synchronized void handle(Conn c, String raw) {
		c.log.add(raw);
		c.last = now();
		c.pingAt = 0;
		if (c.closed)
			return;
		Pkt p = new Pkt(raw);
		if (c.user == null) {
			if (p.cmd.equals("dAmnClient")) {
				c.shook = true;
				c.send("dAmnServer 0.3\n");
			} else if (p.cmd.equals("login") && c.shook) {
				User u = user(p.param);
				List<String> l = received.computeIfAbsent((u == null ? p.param : u.name).toLowerCase(), k -> new ArrayList<>());
				if (l != c.log)
					l.addAll(c.log);
				c.log = l;
				if (u != null && p.arg("pk").equals(tokens.get(u.name.toLowerCase()))) {
					c.user = u;
					c.since = c.lastMsg = now();
					conns.add(c);
					c.send("login " + u.name + "\ne=ok\n");
				} else
					c.send("login " + p.param + "\ne=authentication failed\n");
			}
			return;
		}
		Room r = p.param.startsWith("login:") ? null : find(p.param, c, p.cmd.equals("join"));
		boolean in = r != null && r.conns.contains(c);
		String ns = r == null ? p.param : r.ns, e = null;
		switch (p.cmd) {
		case "join":
			join(c, r, ns);
			break;
		case "part":
			if (!in)
				c.send("part " + ns + "\ne=not joined\n");
			else {
				c.send("part " + ns + "\ne=ok\n");
				leave(c, r, null);
			}
			break;
		case "send":
			e = in ? send(c, r, new Pkt(p.body)) : "not privileged";
			break;
		case "kick":
			User t = user(p.arg("u"));
			e = !in || !may(r, c.user, "kick") ? "not privileged" : t == null || !users(r).contains(t) ? "bad user"
					: level(r, t) >= level(r, c.user) ? "not privileged" : null;
			if (e == null) {
				for (Conn k : new ArrayList<>(r.conns))
					if (k.user == t) {
						r.conns.remove(k);
						k.send("kicked " + ns + "\nby=" + c.user.name + "\n\n" + p.body);
					}
				tell(r, null, "kicked " + t.name + "\nby=" + c.user.name + "\n\n" + p.body);
			}
			break;
		case "set":
			String prop = p.arg("p");
			e = !in || !may(r, c.user, "set") ? "not privileged" : !prop.equals("title") && !prop.equals("topic") ? "bad property" : null;
			if (e == null) {
				if (prop.equals("title")) {
					r.title = lumps(p.body);
					r.titleBy = c.user.name;
					r.titleTs = now() / 1000;
				} else {
					r.topic = lumps(p.body);
					r.topicBy = c.user.name;
					r.topicTs = now() / 1000;
				}
				for (Conn k : r.conns)
					k.send(property(r, prop));
			}
			break;
		case "get":
			if (p.param.startsWith("login:"))
				whois(c, p.param.substring(6));
			else if (!in)
				c.send("get " + ns + "\ne=not joined\n");
			else if (property(r, p.arg("p")) == null)
				c.send("get " + ns + "\ne=bad property\n");
			else
				c.send(property(r, p.arg("p")));
			break;
		case "ping":
			c.send("pong\n");
			break;
		case "disconnect":
			c.send("disconnect\ne=ok\n");
			close(c, "quit");
			break;
		default:
			// pong and unknown packets need no answer
		}
		if (e != null)
			c.send("send " + ns + "\ne=" + e + "\n");
	}

	private void join(Conn c, Room r, String ns) {
		if (r == null)
			c.send("join " + ns + "\ne=bad namespace\n");
		else if (cls(r, c.user).equals("Banned"))
			c.send("join " + ns + "\ne=not privileged\n");
		else if (r.conns.contains(c))
			c.send("join " + ns + "\ne=already joined\n");
		else {
			boolean first = !users(r).contains(c.user);
			r.conns.add(c);
			c.send("join " + ns + "\ne=ok\n");
			for (String p : new String[] { "title", "topic", "privclasses", "members" })
				c.send(property(r, p));
			if (first)
				tell(r, c.user, "join " + c.user.name + "\ns=1\n");
		}
	}

	private static void leave(Conn c, Room r, String reason) {
		r.conns.remove(c);
		if (!users(r).contains(c.user))
			tell(r, null, "part " + c.user.name + "\n" + (reason == null ? "" : "r=" + reason + "\n"));
	}

	/** Turns the HTML of a parsed message into tablumps, as dAmn does: <b> -> "&b\t", <abbr title="X"> -> "&abbr\tX\t". */
	static String lumps(String text) {
		text = text.replaceAll("<(abbr|acro)(?:nym)? title=\"([^\"]*)\">", "&$1\t$2\t");
		text = text.replaceAll("<a href=\"([^\"]*)\"(?: title=\"([^\"]*)\")?>", "&a\t$1\t$2\t");
		text = text.replaceAll("<(/?)(a|abbr|b|i|u|s|sup|sub|code|bcode|p|ul|ol|li)>", "&$1$2\t").replace("</acronym>", "&/acro\t");
		return text.replaceAll("<br ?/?>", "&br\t");
	}

	/** Handles the packet inside a send; returns the refusal or null. */
	private String send(Conn c, Room r, Pkt m) {
		User u = c.user;
		switch (m.cmd) {
		case "msg":
		case "npmsg":
		case "action":
			if (!may(r, u, "talk"))
				return "not privileged";
			c.lastMsg = now();
			tell(r, null, (m.cmd.equals("action") ? "action" : "msg") + " main\nfrom=" + u.name + "\n\n"
					+ (m.cmd.equals("npmsg") ? m.body : lumps(m.body)));
			return null;
		case "promote":
		case "demote":
		case "ban":
		case "unban":
			User t = user(m.param);
			if (t == null)
				return "bad user";
			int al = level(r, u), tl = level(r, t);
			if (!may(r, u, "promote") || tl >= al)
				return "not privileged";
			String to = m.cmd.equals("ban") ? "Banned" : m.cmd.equals("unban") ? (r.classes.containsKey("Guests") ? "Guests" : r.def)
					: m.body.isBlank() ? next(r, tl, m.cmd.equals("promote")) : null;
			for (String k : r.classes.keySet())
				if (to == null && k.equalsIgnoreCase(m.body.strip()))
					to = k;
			if (to == null)
				return "bad privclass";
			if (level(r, to) > al)
				return "not privileged";
			r.pc.put(t.name.toLowerCase(), to);
			tell(r, null, "privchg " + t.name + "\nby=" + u.name + "\npc=" + to + "\n");
			return null;
		case "admin":
			if (!may(r, u, "admin"))
				return "not privileged";
			StringBuilder b = new StringBuilder();
			String what = m.body.strip();
			if (what.equals("show privclass"))
				for (Map.Entry<String, Integer> e : r.classes.entrySet())
					b.append(e.getValue() + " " + e.getKey() + "\n");
			else if (what.equals("show users")) {
				Map<String, String> all = new TreeMap<>(r.pc);
				for (User m2 : users(r))
					all.putIfAbsent(m2.name.toLowerCase(), r.def);
				for (String k : r.classes.keySet()) {
					b.append(k + ":");
					for (Map.Entry<String, String> e : all.entrySet())
						if (e.getValue().equals(k))
							b.append(" " + (user(e.getKey()) == null ? e.getKey() : user(e.getKey()).name));
					b.append("\n");
				}
			} else
				return "bad command";
			c.send("recv " + r.ns + "\n\nadmin show\np=" + what.substring(5) + "\n\n" + b);
			return null;
		default:
			return "bad command";
		}
	}

	private void whois(Conn c, String name) {
		User u = user(name);
		StringBuilder b = new StringBuilder();
		long now = now();
		for (Conn k : conns)
			if (k.user == u) {
				b.append("\n\nconn\nonline=" + (now - k.since) / 1000 + "\nidle=" + (now - k.lastMsg) / 1000);
				for (Room r : rooms.values())
					if (r.conns.contains(k) && r.ns.startsWith("chat:"))
						b.append("\n\nns " + r.ns);
			}
		if (b.length() == 0)
			c.send("get login:" + name + "\np=info\ne=not online\n");
		else
			c.send("property login:" + u.name + "\np=info\n\nusericon=" + u.icon + "\nsymbol=" + u.symbol + "\nrealname="
					+ u.realname + "\ntypename=" + u.typename + "\ngpc=" + u.gpc + b);
	}

	synchronized void close(Conn c, String reason) {
		if (c.closed)
			return;
		c.closed = true;
		if (conns.remove(c))
			for (Room r : rooms.values())
				if (r.conns.contains(c))
					leave(c, r, reason);
		try {
			c.sock.shutdownOutput();
		} catch (IOException e) {
		}
	}

	private synchronized void tick() {
		long now = now();
		for (Conn c : new ArrayList<>(conns))
			if (c.pingAt == 0 && now - c.last >= pingMillis) {
				c.send("ping\n");
				c.pingAt = now;
			} else if (c.pingAt != 0 && now - c.pingAt >= pingMillis)
				close(c, "timed out");
	}
}
