/*
 * Runs one heartbeat against a framework service: it registers this machine as a client, fetches
 * the registered clients, appends the addresses of remote ones to a control file, then
 * unregisters. main builds the instance, which sets SSL store properties and opens a RAIDSocket on
 * port 3071 aimed at the framework address. main switches to loopback for installation mode 1,
 * takes the control file path from the first argument and calls generateHeartbeat. Registration
 * must come first because it stores the framework-assigned WWN in clientInfo, which the later
 * commands send. Each command is a 60-byte header plus a data packet passed to processCommand on
 * the shared connection.
 */
import Framework.Network.VivaldiFrameworkProtocolErrorException;

import KernelNetwork.RAIDSocket;

import SASKernel.ClientInfo;
import SASKernel.SASKernel_2;

import Services.FrameworkUtilities;
import Services.NetworkDataPacket;
import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Properties;

public class VivaldiHeartbeat {
    
    
    /**
     * Access states chosen by updateStatus; only SYSTEM_REMOTELY_ACCESSED leads to a write to the
     * control file.
     */
    public static final int SYSTEM_LOCALLY_ACCESSED = 0;
    public static final int SYSTEM_REMOTELY_ACCESSED = 1;
    public static final int SYSTEM_NOT_ACCESSED = 2;
    
    /**
     * Path of the text file that receives remote client IPs, one per line ending in CRLF; main
     * sets it from args[0], and it must be set before generateHeartbeat or updateStatus writes.
     */
    public String CONTROL_FILE_NAME;
    
    private SASKernel_2 kernel = null;
    /**
     * Static and replaced by each successful getClientList; it stays null until the first reply
     * arrives, so a failed first fetch returns null.
     */
    private static ClientInfo[] clientList = null;
    
    private String frameworkWWN;
    private ClientInfo clientInfo;
    private RAIDSocket clientConnection;
    /**
     * Number of distinct remote IPs appended during the current heartbeat; generateHeartbeat
     * resets it before scanning a non-empty list and writes the zero-address line when it ends at
     * 0.
     */
    private int connectedRemoteIPCount;
    
    /**
     * IPs already appended to the control file by this instance, so a remote machine listed under
     * several WWNs is written only once.
     */
    private ArrayList listOfRemoteClient = new ArrayList();
    
     public  static final String LOCAL_HOST_IP_ADDRESS = FrameworkUtilities.getLocalHostAddress();
    
    
    /**
     * Address the framework WWN is built from; it starts as the local host address, and main
     * replaces it with loopback in installation mode 1. When it is null, getframeworkWWN and
     * registerWithFramework fall back on their own choice.
     */
    private static String FRAMEWORK_IP  =  LOCAL_HOST_IP_ADDRESS;
    private static String LOOPBACK_IP  =  "127.0.0.1";
    
    /** Creates a new instance of VivaldiHeartbeat */
    public VivaldiHeartbeat() {
        try
        {
            // Points the standard javax.net.ssl trust store and key store properties at the
            // vivaldikeys file in the working directory before any socket is created, so SSL
            // connections made through the default factories use that file.
            System.setProperty("javax.net.ssl.trustStore", System.getProperty("user.dir") + File.separator + "vivaldikeys");
            System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");
            System.setProperty("javax.net.ssl.keyStore", System.getProperty("user.dir") + File.separator + "vivaldikeys");
            System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
            
            System.out.println("VivaldiHeartbeat.VivaldiHeartbeat()");
            // A NoClassDefFoundError while building ClientInfo is caught separately so
            // construction still opens the socket; clientInfo then stays null.
            try
            {
                clientInfo  = new ClientInfo();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            catch(NoClassDefFoundError ne)
            {
                System.out.println("VivaldiHeartbeat.VivaldiHeartbeat() 11111111111:");
                ne.printStackTrace();
                
            }
            System.out.println("VivaldiHeartbeat.VivaldiHeartbeat() clientInfo :"+clientInfo);
            // The connection targets port 3071, and its server IP is the address part of the
            // framework WWN, so "host:3071:0" gives "host".
            clientConnection = new RAIDSocket(3071);
            clientConnection.setServerIP(getIP(getframeworkWWN()));
            System.out.println("VivaldiHeartbeat.VivaldiHeartbeat() clientConnection :"+clientConnection);
            
        } catch  (Exception ex) {
            System.out.println("VivaldiHeartbeat.VivaldiHeartbeat() :"+ex.getMessage());
            ex.printStackTrace();
        }
        catch(NoClassDefFoundError ne)
        {
            System.out.println("VivaldiHeartbeat.VivaldiHeartbeat() 2222222222222:");
            ne.printStackTrace();
        }
    }
    
    
    /**
     * Builds the framework WWN as an address, port 3071 and 0 joined by colons, and also caches it
     * in frameworkWWN. With FRAMEWORK_IP null it uses loopback in installation mode 1 and the
     * local host address in any other mode; any exception yields null.
     */
    private String getframeworkWWN(){
        
        try{
            if(FRAMEWORK_IP == null){
                
                int installationMode = getInstallationMode();
                
                if(installationMode != 1) 
                {
                    frameworkWWN = new StringBuffer().append(FrameworkUtilities.getLocalHostAddress()).
                            append(":").append(3071).append(":").append(0).toString();
                }else if(installationMode == 1){
                    frameworkWWN = new StringBuffer().append(LOOPBACK_IP).
                            append(":").append(3071).append(":").append(0).toString();
                }
                
            }else{
                frameworkWWN = new StringBuffer().append(VivaldiHeartbeat.FRAMEWORK_IP).
                        append(":").append(3071).append(":").append(0).toString();
            }
            
        }catch(Exception ex){
            // A null WWN makes getIP return an empty server IP when the constructor calls it.
            frameworkWWN = null;
        }
        
        System.out.println("frameworkWWN :"+frameworkWWN);
        return frameworkWWN;
    }
    /**
     * Sends the register command: 257 when the framework address is null or local, 268 otherwise.
     * The source is this host's address plus ":0:0" and the data is 512 bytes of clientInfo; the
     * reply's data buffer is decoded as the WWN the framework assigned.
     */
    private void registerWithFramework() throws IOException, VivaldiFrameworkProtocolErrorException {
        // header: command at 0, source WWN at 4, destination WWN at 28, data length at 56
        int commandBufferLength = 60;
        byte[] commandBuffer = new byte[commandBufferLength];
        
        if(FRAMEWORK_IP  == null || FrameworkUtilities.checkIfLocalAddress(FRAMEWORK_IP) ){
            NetworkToJavaConverter.intToByteArray(257, commandBuffer, 0);
        }
        else{
            NetworkToJavaConverter.intToByteArray(268, commandBuffer, 0);
        }
        
        // The source address is loopback only in installation mode 1 and the local host address in
        // every other mode; each encoded WWN fills 24 bytes of the header.
        int installationMode = 	getInstallationMode();
        if(installationMode != 1)
        {
            String wwnRemote = new StringBuffer().append(FrameworkUtilities.getLocalHostAddress()).append(":0:0").toString();
            byte[]  bufToSend = NetworkPacket.convertWWNStringToByteArray(wwnRemote);
            System.arraycopy(bufToSend, 0, commandBuffer, 4 ,  24);
        }else if (installationMode == 1)
        {
            String wwnRemote = new StringBuffer().append(LOOPBACK_IP).append(":0:0").toString();
            byte[]  bufToSend = NetworkPacket.convertWWNStringToByteArray(wwnRemote);
            System.arraycopy(bufToSend, 0, commandBuffer, 4 ,  24);
        }
        
        byte[] bufToSend = NetworkPacket.convertWWNStringToByteArray(getframeworkWWN());
        System.arraycopy(bufToSend, 0, commandBuffer, 28, 24);
        
        // The data block is a fixed 512 bytes, the same record size getClientList steps by, so
        // clientInfo.getBytes() must return at least 512 bytes or the copy throws
        // IndexOutOfBoundsException.
        int datasize = 512;
        NetworkToJavaConverter.intToByteArray(datasize , commandBuffer, 56);
        
        byte[] databuffer = new byte[datasize];
        
        // The listen port is cleared before serializing, so the record sent carries port 0.
        clientInfo.setListenPort(0);
        System.arraycopy(clientInfo.getBytes(), 0, databuffer, 0, databuffer.length);
        
        NetworkDataPacket nwDataPack = new NetworkDataPacket(databuffer);
        
        clientConnection.processCommand(commandBuffer,nwDataPack);
        // Overwrites clientInfo's WWN with the framework's reply; getClientList and
        // unRegisterWithFramework send this value, so they depend on this call having run first.
        clientInfo.setWWN( NetworkPacket.convertByteArrayToWWNString(nwDataPack.getDataBuffer()) );
    }
    
    
    
    /**
     * Sends command 258 with the framework WWN as destination and the client's registered WWN as
     * data, sized by its encoded length; the source field is left as zeros. A protocol error is
     * printed and ignored, while an IOException reaches the caller.
     */
    private  void unRegisterWithFramework() throws IOException {
        int commandBufferLength = 60;
        byte[] commandBuffer = new byte[commandBufferLength];
        
        NetworkToJavaConverter.intToByteArray(258, commandBuffer, 0);
        
        byte[] bufToSend = NetworkPacket.convertWWNStringToByteArray(getframeworkWWN());
        
        byte[] databuffer = NetworkPacket.convertWWNStringToByteArray(clientInfo.getWWN());
        
        
        
        System.arraycopy(bufToSend, 0, commandBuffer, 28, 24);
        NetworkToJavaConverter.intToByteArray(databuffer.length, commandBuffer, 56);
        
        
        
        NetworkDataPacket nwDataPack = new NetworkDataPacket(databuffer);
        try {
            clientConnection.processCommand(commandBuffer,nwDataPack);
        } catch (VivaldiFrameworkProtocolErrorException e) {
            e.printStackTrace();
        }
        
    }
    
    
    /**
     * Sends command 260 with no data and parses the reply as a 4-byte count followed by fixed
     * 512-byte ClientInfo records, storing the result in the static clientList. On an I/O or
     * protocol error it prints the trace and returns the previous list unchanged.
     */
    public ClientInfo[] getClientList(){
        int commandBufferLength = 60;
        byte[] commandBuffer = new byte[commandBufferLength];
        
        NetworkToJavaConverter.intToByteArray(260, commandBuffer, 0);
        
        byte[] bufToSend = NetworkPacket.convertWWNStringToByteArray(clientInfo.getWWN());
        System.arraycopy(bufToSend, 0, commandBuffer, 4 ,  24);
        
        bufToSend = NetworkPacket.convertWWNStringToByteArray(getframeworkWWN());
        System.arraycopy(bufToSend, 0, commandBuffer, 28, 24);
        
        NetworkToJavaConverter.intToByteArray(0, commandBuffer, 56);
        
        NetworkDataPacket nwDataPack = new NetworkDataPacket();
        
        try {
            int ret  = clientConnection.processCommand(commandBuffer,nwDataPack);
            System.out.println("VivaldiHeartbeat.getClientList() :"+ret);
            clientList    = new ClientInfo[ NetworkToJavaConverter.byteArrayToInt(nwDataPack.getDataBuffer()) ];
            System.out.println("VivaldiHeartbeat.getClientList() :"+clientList.length);
            for(int clientCount = 0 ; clientCount < clientList.length ; clientCount++){
                // Record i starts after the count at 4 + i*512, so the third record (i = 2) starts
                // at byte 1028.
                clientList[clientCount] = new ClientInfo(nwDataPack.getDataBuffer(),
                        (4 + (clientCount*512)));
                
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (VivaldiFrameworkProtocolErrorException e) {
            e.printStackTrace();
        }
        
        return clientList ;
        
    }
    
    
    
    /**
     * Classifies a registered client's WWN by its address part and appends remote addresses to the
     * control file; local and empty WWNs change nothing.
     */
    public void updateStatus(String wwn){
        int state;
        // The address is the text before the first colon. For an empty WWN it is the empty string,
        // which matches neither the local host nor loopback, so the remote branch is picked first
        // and then overridden below.
        String ip = wwn.split(":")[0];
        
        if(ip.equals(VivaldiHeartbeat.LOCAL_HOST_IP_ADDRESS) | ip.equals(VivaldiHeartbeat.LOOPBACK_IP)){
            state = SYSTEM_LOCALLY_ACCESSED;
            System.out.println("LOCAL Registered client :: "+wwn);
        }else{
            state = SYSTEM_REMOTELY_ACCESSED;
            System.out.println("REMOTE Registered client :: "+wwn);
        }
        
        // An empty WWN means no other client is registered with the framework
        if(wwn.equals("")){
            state = SYSTEM_NOT_ACCESSED;
        }
        
        try{
            RandomAccessFile file = null;
            switch(state){
                case SYSTEM_LOCALLY_ACCESSED:
                    break;
                case SYSTEM_REMOTELY_ACCESSED:
                    // Appends at the end of the file so lines from earlier writes stay. The ip is
                    // added to the list and the counter is raised only after the file is closed,
                    // so a failed write leaves that ip eligible again.
                    if(!listOfRemoteClient.contains(ip)){
                        file = new RandomAccessFile(CONTROL_FILE_NAME, "rw");
                        file.seek(file.length());
                        file.writeBytes(ip);
                        file.writeBytes("\r\n");
                        file.close();
                        
                        connectedRemoteIPCount++;
                        listOfRemoteClient.add(ip);
                        
                    }
                    break;
                    
                case SYSTEM_NOT_ACCESSED:
                    break;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
    }
    
    public void generateHeartbeat(){
        try{
            registerWithFramework();
            
            getClientList();
            // If no list has ever been fetched, clientList is null here and the exception falls to
            // the outer catch.
            if(clientList.length < 1){
                updateStatus("");
            }else{
                // The counter is reset only for a non-empty list; updateStatus raises it once for
                // each newly seen remote IP.
                connectedRemoteIPCount = 0;
                for(int i=0;i<clientList.length;i++){
                    updateStatus(clientList[i].getWWN());
                }
            }
            
            // Unregistering comes before the control file is reset, so a failure here skips the
            // normal write and goes to the catch below.
            unRegisterWithFramework();
            //if the connectedRemoteIPCount is zero that means that there is no remote client available to access.Then write 00.00.00.00.
            //to the CONTROL_FILE_NAME file.
            
            if(connectedRemoteIPCount == 0){
                try{
                    RandomAccessFile fileWrite = new RandomAccessFile(CONTROL_FILE_NAME, "rw");
                    // setLength(0) truncates the file, so the following seek lands at 0 and the
                    // zero-address line replaces every earlier entry.
                    fileWrite.setLength(0);
                    fileWrite.seek(fileWrite.length());
                    fileWrite.writeBytes("00.00.00.00");
                    fileWrite.writeBytes("\r\n");
                    fileWrite.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch(Exception ex){
            
            // On any failure in the cycle, the file is reset to the zero-address line only in
            // installation mode 1; other modes leave its contents as they were.
            int installationMode = getInstallationMode();
            
            if(installationMode == 1)
            {
                try{
                    RandomAccessFile fileWrite = new RandomAccessFile(CONTROL_FILE_NAME, "rw");
                    fileWrite.setLength(0);
                    fileWrite.seek(fileWrite.length());
                    fileWrite.writeBytes("00.00.00.00");
                    fileWrite.writeBytes("\r\n");
                    fileWrite.close();
                    
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            
            
        }
    }
    
    
    
    public static void main(String args[]){
        final VivaldiHeartbeat vivaldiheartbeat = new VivaldiHeartbeat();
        
        // The constructor already aimed the connection at the local host address, so loopback mode
        // must repoint both FRAMEWORK_IP and the socket before any command is sent.
        int installationMode = 	vivaldiheartbeat.getInstallationMode();
        if(installationMode == 1){
            VivaldiHeartbeat.FRAMEWORK_IP = VivaldiHeartbeat.LOOPBACK_IP;
            vivaldiheartbeat.clientConnection.setServerIP(VivaldiHeartbeat.LOOPBACK_IP);
        }
        
        // The control file path is required as the first argument; with no arguments this throws
        // ArrayIndexOutOfBoundsException before any command is sent.
        vivaldiheartbeat.CONTROL_FILE_NAME = args[0];
        
        vivaldiheartbeat.generateHeartbeat();
        
    }
    
    
    // Reads the installation mode from installationmode.properties
    public int getInstallationMode(){
        // A missing file or a non-numeric value is caught and gives 0, and an absent key leaves
        // the default 0. The file is read again on every call, relative to the working directory.
        int installationMode = 0;
        String val = null;
        Properties prop = new Properties();
        FileInputStream fileInputStream = null;
        try{
            fileInputStream = new FileInputStream("installationmode.properties");
            prop.load(fileInputStream);
            val = prop.getProperty("INSTALLATION_MODE");

            if(val != null){
                    installationMode = Integer.parseInt(val);
            }
            fileInputStream.close();
        }catch (Exception e){
                installationMode = 0;
        }finally{
            try{
                if(fileInputStream != null) fileInputStream.close();
            }catch(IOException e){
            }
        }
        return installationMode;
    }

     /**
      * Returns the text before the first colon of a WWN, or an empty string for null or blank
      * input; "host:3071:0" gives "host".
      */
     private String getIP(String a_strWWN)
    {
        if(( a_strWWN == null ) || (a_strWWN.trim().length() == 0))
        {
            return "";
        }
        else
        {
            return a_strWWN.split(":")[0];
        }
        
    }
    
}
