// Starts the stand-in servers (dAmn chat, deviantART web, emote list, pastebin) on 127.0.0.1 for tests and for trying the app.
package stubs;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * StandIns.start() (idempotent) binds 127.0.0.1:3900 (dAmn), :80 (http) and :443 (https; root needed for 80 and 443),
 * reading stubs/data and stubs/keystore.jks (password changeit) under the working directory, or under -Dstubs.dir.
 * StandIns.damn() and StandIns.web() give the running servers. The JVM that talks to them needs
 * -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/keystore.jks -Djavax.net.ssl.trustStorePassword=changeit.
 * main() starts them and keeps running.
 */
public final class StandIns {

	private static final String KEEPER = "stubs.StandIns";
	private static DamnServer damn;
	private static WebServer web;

	private StandIns() {
	}

	public static synchronized void start() throws Exception {
		if (damn != null)
			return;
		// Stand-ins started by this class under another class loader (Robolectric's or the plain one) hold the ports: stop them.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(KEEPER)) {
				t.interrupt();
				t.join();
			}
		File dir = new File(System.getProperty("stubs.dir", "stubs"));
		DamnServer d = new DamnServer(new File(dir, "data"));
		WebServer w = new WebServer(d, new File(dir, "data"));
		char[] password = "changeit".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(dir, "keystore.jks"), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// Started from a daemon thread, so the servers' threads are daemons too and never keep a test JVM alive.
		Exception[] failure = new Exception[1];
		Thread t = new Thread(() -> {
			try {
				d.start(3900);
				w.start(80, 443, ssl);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		t.join();
		if (failure[0] != null)
			throw failure[0];
		damn = d;
		web = w;
		Thread keeper = new Thread(() -> {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				synchronized (StandIns.class) {
					damn = null;
					web = null;
				}
				w.stop();
				try {
					d.stop();
				} catch (IOException ex) {
				}
			}
		}, KEEPER);
		keeper.setDaemon(true);
		keeper.start();
	}

	public static DamnServer damn() {
		return damn;
	}

	public static WebServer web() {
		return web;
	}

	public static void main(String[] a) throws Exception {
		start();
		System.out.println("dAmn chat (chat.deviantart.com:3900) on 127.0.0.1:3900");
		System.out.println("web (www/chat.deviantart.com, <user>.deviantart.com, emotes.example, pastebin.com) on 127.0.0.1:80 and 127.0.0.1:443");
		System.out.println("data: " + new File(System.getProperty("stubs.dir", "stubs"), "data").getAbsolutePath());
		Thread.currentThread().join();
	}
}
