// Stand-in for the framework's Services.NetworkDataPacket: the data that goes with a command, and the reply's.
package Services;

public class NetworkDataPacket
{
    private byte[] dataBuffer;
    
    public NetworkDataPacket()
    {
    }
    
    public NetworkDataPacket(byte[] dataBuffer)
    {
        this.dataBuffer = dataBuffer;
    }
    
    public byte[] getDataBuffer()
    {
        return dataBuffer;
    }
    
    public void setDataBuffer(byte[] dataBuffer)
    {
        this.dataBuffer = dataBuffer;
    }
}
