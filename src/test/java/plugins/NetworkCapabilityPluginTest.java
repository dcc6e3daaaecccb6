/*
 * Tests NetworkCapabilityPlugin in a kernel on this machine, with server sockets playing the
 * TCPConfirmer of another framework. The first test checks that a liveness check of an answering
 * peer reports it alive and then closes its connection. The second shortens the heartbeat
 * interval, listens to the multicast group itself, forges a neighbour's heartbeat and follows it
 * through the neighbour list until its confirmer stops answering.
 */
package plugins;

import SASKernel.SASKernel_2;

import Services.FrameworkUtilities;
import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NetworkCapabilityPluginTest
{
    /**
     * NetworkCapabilityPlugin is the first plugin given to the kernel, hence :1.
     */
    private static final String PLUGIN = FrameworkUtilities.getLocalHostAddress() + ":3071:1";
    
    private static byte[] neighbours() throws Exception
    {
        // Command 262 answers a count, then a 24-byte WWN for each neighbour.
        return FrameworkClient.send(262, "", PLUGIN, new byte[0]);
    }
    
    /** Answers one 'are you alive?' check as a TCPConfirmer does, and answers its connection. */
    private static Socket confirm(ServerSocket confirmer) throws IOException
    {
        Socket s = confirmer.accept();
        // Reads the 4-byte request, answers TCPConfirmer.SIGNATURE, and leaves the socket open for
        // the caller.
        new DataInputStream(s.getInputStream()).readFully(new byte[4]);
        byte[] signature = new byte[4];
        NetworkToJavaConverter.intToByteArray(TCPConfirmer.SIGNATURE, signature);
        s.getOutputStream().write(signature);
        return s;
    }
    
    @Test
    public void aCheckOfAnAnsweringPeerClosesItsConnection() throws Exception
    {
        final ServerSocket confirmer = new ServerSocket(0);
        final int[] afterReply = { 0 };
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = confirm(confirmer);
                    // If the checker keeps the connection open, the read times out after 2 s,
                    // afterReply stays 0 and the assertion on -1 fails.
                    s.setSoTimeout(2000);
                    afterReply[0] = s.getInputStream().read();
                } catch(IOException e) {
                }
            }
        };
        peer.start();
        try {
            assertFalse(TCPConfirmer.isRemoteFrameworkReallyDead(InetAddress.getLoopbackAddress(), confirmer.getLocalPort()));
            peer.join();
            assertEquals(-1, afterReply[0]);
        } finally {
            confirmer.close();
        }
    }
    
    @Test
    public void neighboursAreListedUntilTheirConfirmerStopsAnswering() throws Exception
    {
        // Set before the kernel loads the plugin, so its threads use 200 ms; the waits below are
        // counted in these intervals.
        NetworkCapabilityPlugin.HEART_BEAT_INTERVAL = 200;
        MulticastSocket group = new MulticastSocket(NetworkCapabilityPlugin.MULTICAST_PORT);
        InetAddress multicast = InetAddress.getByName("229.111.112.12");
        group.joinGroup(multicast);
        // Without a heartbeat within 2 s, receive throws and the test fails.
        group.setSoTimeout(2000);
        SASKernel_2 kernel = new SASKernel_2(new String[] { "plugins.NetworkCapabilityPlugin" });
        new Thread(kernel).start();
        final ServerSocket confirmer = new ServerSocket(0);
        try {
            // our own heartbeat carries our TCPConfirmer's port, and never makes us a neighbour
            byte[] text = NetworkCapabilityPlugin.message.getBytes();
            DatagramPacket heard = new DatagramPacket(new byte[text.length + 4], text.length + 4);
            group.receive(heard);
            assertEquals(TCPConfirmer.getServerSocketPort(), NetworkToJavaConverter.byteArrayToInt(Arrays.copyOfRange(heard.getData(), text.length, text.length + 4)));
            // 500 ms is two and a half intervals of our own heartbeats, and still no neighbour is
            // listed.
            Thread.sleep(500);
            assertEquals(0, NetworkToJavaConverter.byteArrayToInt(neighbours()));
            
            // another framework on this machine, whose TCPConfirmer answers
            new Thread() {
                public void run() {
                    try {
                        while(true) {
                            confirm(confirmer).close();
                        }
                    } catch(IOException e) {
                    }
                }
            }.start();
            // A heartbeat like the plugin's but carrying the confirmer's port, so Receiver takes
            // it for another framework on this machine rather than our own.
            byte[] heartbeat = Arrays.copyOf(text, text.length + 4);
            NetworkToJavaConverter.intToByteArray(confirmer.getLocalPort(), heartbeat, text.length);
            new DatagramSocket().send(new DatagramPacket(heartbeat, heartbeat.length, multicast, NetworkCapabilityPlugin.MULTICAST_PORT));
            Thread.sleep(500);
            byte[] list = neighbours();
            assertEquals(1, NetworkToJavaConverter.byteArrayToInt(list));
            String wwn = NetworkPacket.convertByteArrayToWWNString(Arrays.copyOfRange(list, 4, 28));
            // The neighbour is named by the kernel WWN of its machine: a local address followed by
            // :3071:0.
            assertTrue(wwn, wwn.endsWith(":3071:0") && FrameworkUtilities.checkIfLocalAddress(wwn.split(":")[0]));
            
            // silent for longer than 2 intervals + delta: it stays while its TCPConfirmer answers
            Thread.sleep(3500);
            assertEquals(1, NetworkToJavaConverter.byteArrayToInt(neighbours()));
            // Once the confirmer is closed, the next check fails, and within 1500 ms the neighbour
            // is dropped.
            confirmer.close();
            Thread.sleep(1500);
            assertEquals(0, NetworkToJavaConverter.byteArrayToInt(neighbours()));
            
            // The plugin answers command 269 with status 1, which the kernel gives when
            // processCommand returns false.
            FrameworkClient.send(269, "", PLUGIN, new byte[0]);
            assertEquals(1, FrameworkClient.status);
        } finally {
            confirmer.close();
            group.close();
            kernel.stop();
        }
    }
}
