package plugins;

import Framework.Network.NetworkManager;

import Services.NetworkToJavaConverter;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The purpose of this class is to respond to 'Are you alive?' messages sent by the TCPChecker class.
 * 
 * These two classes constitute a plugin to the core which is responsible for signalling if the computer is connected to a network or not.
 * A computer is considered connected to a network if:
 * 1. it has a none 127... address and 
 * 2. another computer respond to its 'Are you alive?' message
 * The two computers don't have to be in the same local network.
 */
class TCPConfirmer extends Thread {
	/**
	 * volatile because stopRun and getServerSocketPort read it from threads other than the
	 * listener.
	 */
	private static volatile ServerSocket servSoc;
	static final int SIGNATURE = 1111;
	private static final int READ_TIMEOUT = 5000;
	
	public void run() {
		startListen();
	}
	
	static void startListen() {
		try {
			//Allocate a socket and find a free port to listen on
			servSoc = new ServerSocket(NetworkManager.getAFreePort());
			
			//Listen for any 'are you alive' message which arrives on this port
			while(NetworkCapabilityPlugin.continueRun) {
				Socket s = servSoc.accept();
				if ( !NetworkCapabilityPlugin.continueRun ) { s.close(); servSoc.close(); return; }	//If the stopRun message was sent by the NetworkCapabilityPlugin then exit the thread
				try {
					// Without the timeout, a peer that connects but sends fewer than 4 bytes would
					// hold up this single-threaded loop in readFully and block every later
					// handshake.
					s.setSoTimeout(READ_TIMEOUT);
					DataInputStream is = new DataInputStream(s.getInputStream());
					
					byte port[] = new byte[4];
					is.readFully(port);
					
					//If the port the hand-shaker thought it would be communicating with is the port the computer is listening on, then reply with the signature
					if ( (NetworkToJavaConverter.byteArrayToInt(port)) == servSoc.getLocalPort() ) {
						NetworkToJavaConverter.intToByteArray(SIGNATURE, port);
						BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream(), port.length);
						os.write(port);
						os.flush();
						
						is.close();
						os.close();
						s.close();
					}
				} catch (IOException e) {
					//The remote end did not complete the handshake; go on listening for the next one
				} finally {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (IOException e) {
			System.out.println("IO exception in TCP confirmer::"+e.getMessage());
			e.printStackTrace();
		}
	}

	static int getServerSocketPort() {
		// 0 means the listener has not created its socket yet.
		return servSoc==null ? 0:servSoc.getLocalPort();
	}

	/**
	 * Returns false only when the peer replies with SIGNATURE; any connect failure, short read or
	 * other reply counts as dead.
	 */
	static boolean isRemoteFrameworkReallyDead (InetAddress address, int port) {
		try (Socket s = new Socket(address, port)) {
			byte[] portBuff = new byte[4];
			// The request carries the port being dialled, so the confirmer replies only if that
			// port is its own.
			NetworkToJavaConverter.intToByteArray(port, portBuff);
			BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream(), portBuff.length);
			os.write(portBuff);
			os.flush();
			DataInputStream is = new DataInputStream(s.getInputStream());
			is.readFully(portBuff);
			
			//Check that we get the expected response
			if ( (NetworkToJavaConverter.byteArrayToInt(portBuff)) != SIGNATURE ) {
				return true;
			}else {
				return false;
			}
		} catch (UnknownHostException e) {
			return true;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * This connection exists only to wake accept(); the loop exits on the continueRun check before
	 * it tries to read these 2 bytes.
	 */
	static void stopRun() {
		try {
			//Cause the thread to break out of servSoc.accept
			Socket s = new Socket("127.0.0.1", servSoc.getLocalPort());
			byte[] junk = new byte[2];
			BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream(), junk.length);
			os.write(junk);
			os.flush();
			os.close();
			s.close();
		} catch (Exception e) {
		}
		System.out.println("Exiting TCPConfirmer...");
	}
}
