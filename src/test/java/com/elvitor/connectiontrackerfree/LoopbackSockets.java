/*
 * Opens a real TCP connection over the IPv6 loopback, so the kernel lists both ends in
 * /proc/net/tcp6 while the object is open. The constructor binds, connects and accepts in that
 * order. The two local endpoints are given as "::1:port" strings to match against the table. close
 * releases all three sockets, and idleUntil pumps the main looper while polling.
 */
package com.elvitor.connectiontrackerfree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** A listener on ::1 and a client connected to it, so /proc/net/tcp6 holds their lines. */
class LoopbackSockets implements AutoCloseable {

	final ServerSocket listener;
	final Socket client, accepted;

	LoopbackSockets() throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 1 is enough for the single client.
		listener = new ServerSocket(0, 1, InetAddress.getByName("::1"));
		client = new Socket(listener.getInetAddress(), listener.getLocalPort());
		// Returns at once, since the client has already connected and is waiting in the backlog.
		accepted = listener.accept();
	}

	String listening() {
		return "::1:" + listener.getLocalPort();
	}

	String connecting() {
		return "::1:" + client.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		accepted.close();
		client.close();
		listener.close();
	}

	/** Runs the main looper, as the host does, until the condition holds or 20 seconds pass. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Sleeps 20 ms per round, so at most 1000 rounds; on timeout it returns without error and
		// the caller must check the condition again.
		for (int waited = 0; !condition.getAsBoolean() && waited < 20000; waited += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
