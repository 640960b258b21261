/*
 * Wraps one TCP socket: connect opens a new socket with a 3-second timeout, and close shuts it but
 * keeps the reference, so getSocket still returns it.
 */
package cn.zenvoria.gpsy.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** The connection to the LAN cash-register server that ConnectService keeps open */
public class ServerConnection {
	private Socket socket;

	public void connect(String host, int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 3000);
	}

	/**
	 * False before the first connect, while a connect has not succeeded, and after close.
	 */
	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Socket getSocket() {
		return socket;
	}
}
