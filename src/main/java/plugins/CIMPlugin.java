/*
 * Bridges framework plugin commands to a native CIM library. init loads the library, records
 * plugin info, asks the native side to discover CIMOMs, and starts the native indication listener
 * when at least one is found. processCommand reads the first four bytes as a command number: it
 * answers 269 with the discovered hosts as WWNs, 270 with the native authentication result and 271
 * with the native passthrough reply. The host list is built once in init and reused by every later
 * 269 command, and shutdown stops the listener.
 */
package plugins;

import Framework.FrameworkInterface;
import Framework.PluginManagers.PluginDataInfo;
import Framework.PluginManagers.PluginInfo;
import Framework.PluginManagers.PluginInterface;

import Services.CommonConstants;
import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CIMPlugin implements PluginInterface, CommonConstants
{
    private static final String strLibraryName = "CIMPlugin";
    
    /**
     * Static, so every instance shares one PluginInfo, which init fills.
     */
    private static PluginInfo objPluginInfo = new PluginInfo();
    
    private static final String strVersion = "111.00";
    private static String strDescription = "CIM Plugin version :" + strVersion;
    
    private static final int iMajorGroup = 1;
    private static final int iMinorGroup = 6;
    
    private static FrameworkInterface objFramework = null;
    
    private static boolean startedCallbackThread = false;
    
    /**
     * Host entries from discovery, each being a discovered URL with its first 13 characters
     * removed; filled once in init.
     */
    private ArrayList m_objCIMOMHosts;
    
    /**
     * Implemented in the CIMPlugin native library, which loadLibrary must have loaded before any
     * of these is called.
     */
    public native Object[] discoverCIMOMs();
    public native int authenticateUser(byte buffer[]);
    public native void processSLPassthroughCommand(byte buffer[]);
    
    
    public native void startIndicationListener();
    public native void stopIndicationListener();
    
    
    public PluginInfo getPluginInfo()
    {
        return objPluginInfo;
    }
    
    
    public boolean init(String strPluginWWN, FrameworkInterface objFrameworkInterface)
    {
        // Loads the library first so discoverCIMOMs, called through getCIMOMHosts below, can link;
        // a missing library throws UnsatisfiedLinkError out of init.
        loadLibrary();
        objPluginInfo.setDescription(strDescription);
        objPluginInfo.setMajorGroup(iMajorGroup);
        objPluginInfo.setMinorGroup(iMinorGroup);
        objPluginInfo.setVersion(strVersion);
        objPluginInfo.setWWN(strPluginWWN);
        
        objFramework = objFrameworkInterface;
        
        m_objCIMOMHosts = getCIMOMHosts();
        
        // The listener starts only when discovery found at least one host, and init returns true
        // even when none were found.
        if (m_objCIMOMHosts.size() > 0)
        {
            System.out.println("CIMPlugin.init() ==> Starting indication listener");
            startIndicationListener();
        }
        
        return true;
    }
    
    
    public boolean processCommand(PluginDataInfo objPluginDataInfo)
    {
        System.out.println("CIMPlugin.processCommand()");
        byte[] commandBuffer = objPluginDataInfo.getBuffer();
        byte[] outputBuffer = null;
        int buffOffset = 0;
        
        // Command number from the first four bytes of the request.
        int cmd = NetworkToJavaConverter.byteArrayToInt(commandBuffer);
        System.out.println("Command : " + cmd);
        switch (cmd)
        {
            case 269: // GET_CIMOM_LIST
            {
                System.out.println("CIMPlugin.processCommand() : GET_CIMOM_LIST");
                
                System.out.println("CIMPlugin.processCommand() : Number of cimoms discovered = " + m_objCIMOMHosts.size());
                
                if (m_objCIMOMHosts.size() > 0)
                {
                    // A count field plus one 24-byte WWN slot per host; three hosts give 4 + 72 =
                    // 76 bytes.
                    outputBuffer = new byte[4 + (24 * m_objCIMOMHosts.size())];
                    NetworkToJavaConverter.intToByteArray(m_objCIMOMHosts.size(),outputBuffer);
                    buffOffset += 4;
                }
                else
                {
                    outputBuffer = new byte[4];
                    NetworkToJavaConverter.intToByteArray(0,outputBuffer);
                }
                for(int i = 0; i < m_objCIMOMHosts.size(); i++)
                {
                    
                    
                    String strCIMOMHost = (String)m_objCIMOMHosts.get(i);
                    StringTokenizer objStringTokenizer = new StringTokenizer(strCIMOMHost,":");
                    String strProtocol = (String)objStringTokenizer.nextElement();
                    String strHost = (String)objStringTokenizer.nextElement();
                    String strCIMOMPort = (String)objStringTokenizer.nextElement();
                    InetAddress objHostIP = null;
                    String strHostIP = null;
                    try
                    {
                        
                        System.out.println("CIMPlugin.processCommand() ==> HostName : "+strHost);
                        objHostIP = InetAddress.getByName(strHost.substring(2,strHost.length()));
                        strHostIP = objHostIP.getHostAddress();
                        System.out.println("CIMPlugin.processCommand() ==> HostIP After getByName : "+strHostIP);
                        
                    }
                    catch (UnknownHostException e) { e.printStackTrace();}
                    // A host that fails to resolve is skipped, leaving its slot as zeros at the
                    // end of the buffer; each resolved WWN gets the suffix 2.
                    if (strHostIP != null)
                    {
                        String wwnRemote = strHostIP + ":" + strCIMOMPort + ":" + 2;
                        byte[] wwnArray = NetworkPacket.convertWWNStringToByteArray(wwnRemote);
                        System.arraycopy(wwnArray, 0, outputBuffer, buffOffset, wwnArray.length);
                        buffOffset += wwnArray.length;
                        
                    }
                    
                    
                }// End for
                // buffOffset is above zero only when the list was non-empty. With one of three
                // hosts unresolved it ends at 52, so the count becomes 2 while the buffer stays 76
                // bytes.
                if (buffOffset > 0)
                {
                    NetworkToJavaConverter.intToByteArray((buffOffset - 4) / 24,outputBuffer); // count only the hosts that resolved
                }
                objPluginDataInfo.setBuffer(outputBuffer);
                return  true;
            }// End GET_CIMOM_LIST
            
            
            case 270: // CONNECT_TO_CIMOM
            {
                System.out.println("CONNECT_TO_CIMOM");
                
                outputBuffer = new byte[4];
                try
                {
                    // A return of 0 means success, and any value is echoed in a 4-byte reply. An
                    // exception leaves the request's buffer unchanged and returns false.
                    int iReturnVal = authenticateUser(commandBuffer);
                    NetworkToJavaConverter.intToByteArray(iReturnVal,outputBuffer);
                    objPluginDataInfo.setBuffer(outputBuffer);
                    if (iReturnVal == 0)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
                
            } // End CONNECT_TO_CIMOM
            
            case 271: // CIM_OPER_SL_PASSTHROUGH
            {
                System.out.println("CIM_OPER_SL_PASSTHROUGH");
                
                processSLPassthroughCommand(commandBuffer); // Process the request and get back a response
                // The reply is the request array from byte 552 on, as it stands after the native
                // call; a request shorter than 552 bytes throws NegativeArraySizeException.
                outputBuffer = new byte[commandBuffer.length - 552];
                System.arraycopy(commandBuffer,552,outputBuffer,0,outputBuffer.length);
                objPluginDataInfo.setBuffer(outputBuffer);
                return true;
            }
                default:
                    return false;
        
        } // End switch
        
    }// End processCommand()
    
    
    public void shutdown()
    {
        System.out.println("CIMPlugin.shutdown()");
        stopIndicationListener(); // Closes the listener
    }
    
    public void run()
    {
        System.out.println("CIMPlugin.run()");
    }
    
    private static void loadLibrary()
    {
        System.out.println("CIMPlugin.loadLibrary()");
        System.loadLibrary(strLibraryName);
    }
    
    
    /**
     * Calls native discovery and keeps each non-null URL after its first 13 characters; a
     * discovery exception or a null result yields an empty list.
     */
    private ArrayList getCIMOMHosts()
    {
        
        ArrayList objCIMOMHosts = new ArrayList();
        Object[] objCIMOMs = null;
        try
        {
            objCIMOMs = discoverCIMOMs();
        }
        catch (Exception e) {e.printStackTrace();}
        for(int i = 0; objCIMOMs != null && i < objCIMOMs.length; i++)
        {
            String strCIMOMURL = (String)objCIMOMs[i];
            if (strCIMOMURL != null)
            {
                System.out.println("CIMPlugin.getCIMOMHosts() ==> Adding URL: " + strCIMOMURL );
                objCIMOMHosts.add(strCIMOMURL.substring(13, strCIMOMURL.length()));
            }
            
        }
        
        return objCIMOMHosts;
    }
}
