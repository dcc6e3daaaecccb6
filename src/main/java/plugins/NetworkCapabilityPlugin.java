/*
 * Tracks neighbouring framework hosts for the plugin framework. init resolves a multicast group,
 * starts a TCPConfirmer and waits for its port, then starts a Receiver, a Sender and a purge
 * thread running run. Neighbours live in the shared static ipHash, keyed by InetAddress with a
 * two-element list of last-seen time and peer port. The purge loop drops peers that have been
 * silent too long once TCPConfirmer reports them dead, and command 262 returns the current
 * neighbours as WWNs. Every access to ipHash in this class locks it, and reads work on a clone.
 */
package plugins;

import Framework.FrameworkInterface;
import Framework.Network.NetworkManager;
import Framework.PluginManagers.PluginDataInfo;
import Framework.PluginManagers.PluginInfo;
import Framework.PluginManagers.PluginInterface;

import Services.CommonConstants;
import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

public class NetworkCapabilityPlugin implements PluginInterface, Runnable, CommonConstants
{
    
    private static final int majorGroup = 0;
    private static final int minorGroup = 2;
    private static final String version = "Beta 2.3";
    private static final String description = "NetworkCapability Plugin version: "  + version;
    
    private  PluginInfo pluginInfo = new PluginInfo();
    private  FrameworkInterface framework = null;
    
    /**
     * Replaced by run when a silent peer is found alive, so this field is reassigned from the
     * purge thread.
     */
    private Receiver receiver = new Receiver();
    private Sender sender = new Sender();
    private Thread purgeThread = null;
    /**
     * Volatile and static so the loop in run and other threads see shutdown's write at once.
     */
    protected static volatile boolean continueRun = true;
    
    
    
    /**
     * Resolved into inetAddr by init; a failure there makes init return false.
     */
    private static String MULTICAST_ADDRESS = "229.111.112.12";
    
    protected static  InetAddress inetAddr = null;
    protected static int MULTICAST_PORT = 5571;
    /**
     * A peer counts as silent after 2 * 5000 + 2000 = 12000 ms without an update.
     */
    protected static int HEART_BEAT_INTERVAL = 5 * 1000;
    private static int  TIMEOUT_DELTA = 2 * 1000;
    
    protected static String message = "Network Capability";
    /**
     * Maps an InetAddress to an ArrayList holding the last-seen time as a Long at index 0 and the
     * peer's port as an Integer at index 1; guarded by its own monitor.
     */
    protected static HashMap ipHash = new HashMap();
    
    
    public  boolean  init(String pluginwwn, FrameworkInterface frameworkInterface)
    {
        
        try {
            inetAddr = InetAddress.getByName(MULTICAST_ADDRESS);
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
        
        
        pluginInfo.setMajorGroup(majorGroup);
        pluginInfo.setMinorGroup(minorGroup);
        pluginInfo.setVersion(version);
        pluginInfo.setWWN(pluginwwn);
        pluginInfo.setDescription(NetworkCapabilityPlugin.description);
        framework = frameworkInterface;
        
        // Start the TCPConfirmer and wait until its server socket port is known
        
        TCPConfirmer tcp = new TCPConfirmer();
        tcp.start();
        
        // Polls every 2 ms until the confirmer reports a non-zero server port; the receiver and
        // sender are set up only after that.
        while(TCPConfirmer.getServerSocketPort() == 0)
        {
            if(!tcp.isAlive()) return false; // the confirmer could not open its server socket
            try {
                Thread.sleep(2);
            } catch (java.lang.InterruptedException ie) {
                
            }
        }
        
        
        
        // If either init fails, this method returns false before the receiver, sender or purge
        // thread is started.
        boolean receiverInitOK = receiver.init();
        if(!receiverInitOK) return false;
        
        boolean senderInitOK = sender.init();
        if(!senderInitOK)  return false;
        
        
        receiver.start(); // start Listening for multicasts
        sender.start(); // start notifying our neighbours about me
        
        // The purge thread runs this object's run method.
        purgeThread = new Thread(this);
        purgeThread.start();
        
        
        
        return true;
    }
    
    
    public PluginInfo getPluginInfo() {
        return pluginInfo;
    }
    
    public boolean processCommand(PluginDataInfo pluginDataInfo){
        
        // Op code from the first four bytes of the request; only 262 is handled, and any other
        // code returns false with the buffer untouched.
        int  opCode = NetworkToJavaConverter.byteArrayToInt(pluginDataInfo.getBuffer());
        byte [] outPutBuffer = null;
        
        int buffOffset = 0;
        
        if(opCode == 262) // NETWORK_NEIGHBOUR_LIST
        {
            HashMap cloneHash;
            
            synchronized(ipHash)
            {
                // Cloning under the lock gives a stable snapshot, so other threads can change
                // ipHash while the reply is built.
                cloneHash = (HashMap)ipHash.clone();
            }
            
            Iterator itr = cloneHash.keySet().iterator();
            
            while(itr.hasNext())
            {
                InetAddress addr = (InetAddress)itr.next();
                // Each neighbour is reported with this framework's NetworkManager port and suffix
                // 0, not the port stored for the peer.
                String wwnRemote = new StringBuffer().append(addr.getHostAddress()).append(":").append(NetworkManager.getPort()).append(":").append(0).toString();
                
                byte[] wwnArray = NetworkPacket.convertWWNStringToByteArray(wwnRemote);
                
                if(outPutBuffer == null)
                {
                    // The buffer is sized from the snapshot as a 4-byte count plus one WWN per
                    // entry; if each WWN encodes to 24 bytes, two neighbours give 52 bytes.
                    outPutBuffer = new byte[4 + (wwnArray.length * cloneHash.size())];
                    NetworkToJavaConverter.intToByteArray(cloneHash.size(), outPutBuffer); // # of neighbours here.
                    buffOffset += 4;
                }
                
                System.arraycopy(wwnArray, 0, outPutBuffer, buffOffset, wwnArray.length);
                buffOffset += wwnArray.length;
            }
            
            if(outPutBuffer == null)
            {
                // Indicate to the sender that he doesnt have any Neighbours.
                outPutBuffer = new byte[4];
                NetworkToJavaConverter.intToByteArray(0, outPutBuffer);
            }
            
            pluginDataInfo.setBuffer(outPutBuffer);
            
            return true;
        }
        return false;
    }
    
    
    public  void  shutdown()
    {
        // Clearing the flag ends the purge loop at its next check, and the interrupt cuts its
        // sleep short.
        continueRun = false;
        
        if(purgeThread != null)
        {
            purgeThread.interrupt();
            
        }
        
        // Only one of sender and receiver is interrupted: the receiver only when the sender is
        // null or no longer alive.
        if((sender != null) && sender.isAlive())
        {
            sender.interrupt();
        }
        else if(receiver != null && receiver.isAlive())
        {
            receiver.interrupt();
            
        }
        
        TCPConfirmer.stopRun();
        
    }
    
    public   void   run(){
        
        while(continueRun)
        {
            HashMap cloneHash;
            synchronized(ipHash)
            {
                // Scans a snapshot so entries can be read without holding the lock; removals are
                // collected in list and applied under the lock afterwards.
                cloneHash = (HashMap)ipHash.clone();
                
            }
            
            
            ArrayList list = new ArrayList();
            
            
            Iterator itr = cloneHash.keySet().iterator();
            while(itr.hasNext())
            {
                InetAddress address = (InetAddress) itr.next();
                ArrayList dataArray = (ArrayList) cloneHash.get(address);
                Long lastTime = (Long) dataArray.get(0);
                int portOfPeer = ((Integer)dataArray.get(1)).intValue();
                
                // A peer last seen 13000 ms ago exceeds the 12000 ms limit and is checked over TCP
                // before removal.
                if(System.currentTimeMillis() - lastTime.longValue() > (NetworkCapabilityPlugin.HEART_BEAT_INTERVAL * 2 + TIMEOUT_DELTA))
                {
                        // check to see if the remote server is truly Dead or just not able to
                        // speak with me?
                        
                        if(TCPConfirmer.isRemoteFrameworkReallyDead(address, portOfPeer))
                        {
                            list.add(address);
                            System.out.println("Removed address::" + address.getHostAddress());
                        }
                        
                        else
                        {      //Kill and restart receiver.
                            System.out.println("remote server actually alive!! Restarting receiver");
                            // Asks the current receiver to stop and polls once per heartbeat
                            // interval until it reports it is no longer listening; an interrupt
                            // during this wait ends run entirely.
                            receiver.goOnListening = false;
                            
                            while(receiver.nowListening) {
                                try {
                                    Thread.sleep(NetworkCapabilityPlugin.HEART_BEAT_INTERVAL);
                                } catch (Exception ex) {
                                    System.out.println("interrupt while sleeping for receiver to die");
                                    return;
                                }
                            }
                            // A fresh Receiver replaces the stopped one and starts listening
                            // again.
                            receiver = new Receiver();
                            receiver.init();
                            receiver.start();
                            list.clear(); // drop pending removals once the receiver has been restarted
                            // Leaving the scan drops removals found earlier in this pass, so those
                            // peers are checked again on the next pass.
                            break;
                            
                        }
                }
            }
            
            // Now remove all in <list>
            
            synchronized(ipHash)
            {
                ListIterator itr1 = list.listIterator();
                while(itr1.hasNext())
                {
                    ipHash.remove(itr1.next());
                }
            }
            
            try {
                // Sleeps one heartbeat interval between passes; an interrupt, such as the one from
                // shutdown, ends the loop.
                Thread.sleep(NetworkCapabilityPlugin.HEART_BEAT_INTERVAL);
            } catch (java.lang.InterruptedException ie)
            {
                break;
                
            }
        }
        
    }
    
}
