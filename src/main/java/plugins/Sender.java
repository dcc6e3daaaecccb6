/*
 * A thread that builds the heartbeat once, the message bytes then the TCPConfirmer port, and
 * multicasts it to inetAddr at MULTICAST_PORT until continueRun is false or the sleep is
 * interrupted; init must open the socket before start.
 */
package plugins;

import Services.NetworkToJavaConverter;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

/**
 * Tells the neighbours that this framework is alive: every HEART_BEAT_INTERVAL it multicasts the
 * message followed by the port of its TCPConfirmer.
 */
class Sender extends Thread {
	private MulticastSocket socket;
	
	boolean init() {
		try {
			socket = new MulticastSocket();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void run() {
		byte[] text = NetworkCapabilityPlugin.message.getBytes();
		byte[] heartbeat = new byte[text.length + 4];
		System.arraycopy(text, 0, heartbeat, 0, text.length);
		// The port is read once, at start, so a later change of TCPConfirmer's port is not sent.
		NetworkToJavaConverter.intToByteArray(TCPConfirmer.getServerSocketPort(), heartbeat, text.length);
		
		while(NetworkCapabilityPlugin.continueRun) {
			try {
				socket.send(new DatagramPacket(heartbeat, heartbeat.length, NetworkCapabilityPlugin.inetAddr, NetworkCapabilityPlugin.MULTICAST_PORT));
				Thread.sleep(NetworkCapabilityPlugin.HEART_BEAT_INTERVAL);
			} catch (InterruptedException ie) {
				break;
			} catch (Exception e) {
				System.out.println("Sender could not send the heartbeat::" + e.getMessage());
			}
		}
		socket.close();
	}
}
