// Stand-in for the framework's SASKernel.ClientInfo: a registered client, 512 bytes with its WWN at 0
// and its listen port at 24.
package SASKernel;

import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

public class ClientInfo
{
    private byte[] bytes = new byte[512];
    
    public ClientInfo()
    {
    }
    
    public ClientInfo(byte[] buffer, int offset)
    {
        System.arraycopy(buffer, offset, bytes, 0, bytes.length);
    }
    
    public void setListenPort(int port)
    {
        NetworkToJavaConverter.intToByteArray(port, bytes, 24);
    }
    
    public byte[] getBytes()
    {
        return bytes;
    }
    
    public void setWWN(String wwn)
    {
        System.arraycopy(NetworkPacket.convertWWNStringToByteArray(wwn), 0, bytes, 0, 24);
    }
    
    public String getWWN()
    {
        return NetworkPacket.convertByteArrayToWWNString(bytes);
    }
}
