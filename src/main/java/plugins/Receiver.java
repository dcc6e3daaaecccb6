/*
 * A thread that, after init has opened a MulticastSocket on MULTICAST_PORT and joined inetAddr,
 * receives datagrams until goOnListening or NetworkCapabilityPlugin.continueRun is false. It
 * writes each heartbeat it accepts into the shared ipHash under a lock on that map, which other
 * threads also read.
 */
package plugins;

import Services.FrameworkUtilities;
import Services.NetworkToJavaConverter;

import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listens for the heartbeats of the neighbouring frameworks and records each in ipHash as
 * address -> [time heard, port of its TCPConfirmer]. Our own heartbeats are left out.
 */
class Receiver extends Thread {
	volatile boolean goOnListening = true;
	volatile boolean nowListening = false;
	private MulticastSocket socket;
	
	boolean init() {
		try {
			socket = new MulticastSocket(NetworkCapabilityPlugin.MULTICAST_PORT);
			socket.joinGroup(NetworkCapabilityPlugin.inetAddr);
			// The timeout makes receive return at least once an interval, so the loop rechecks its
			// flags even when nothing arrives.
			socket.setSoTimeout(NetworkCapabilityPlugin.HEART_BEAT_INTERVAL);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void run() {
		nowListening = true;
		byte[] text = NetworkCapabilityPlugin.message.getBytes();
		byte[] buffer = new byte[text.length + 4];
		
		while(goOnListening && NetworkCapabilityPlugin.continueRun) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (Exception e) {
				System.out.println("Receiver stopped::" + e.getMessage());
				break;
			}
			// Only a datagram that fills the buffer and starts with the message counts; with a
			// 10-byte message that is 14 bytes, and the port is in bytes 10 to 13.
			if (packet.getLength() != buffer.length || !Arrays.equals(text, Arrays.copyOf(buffer, text.length))) continue;
			
			int port = NetworkToJavaConverter.byteArrayToInt(Arrays.copyOfRange(buffer, text.length, buffer.length));
			// Our own heartbeat has our confirmer's port and a local source address; another
			// framework on this machine differs in port, so it is kept.
			if (port == TCPConfirmer.getServerSocketPort() && FrameworkUtilities.checkIfLocalAddress(packet.getAddress().getHostAddress())) continue;
			
			ArrayList dataArray = new ArrayList();
			dataArray.add(Long.valueOf(System.currentTimeMillis()));
			dataArray.add(Integer.valueOf(port));
			synchronized(NetworkCapabilityPlugin.ipHash) {
				NetworkCapabilityPlugin.ipHash.put(packet.getAddress(), dataArray);
			}
		}
		socket.close();
		nowListening = false;
	}
}
