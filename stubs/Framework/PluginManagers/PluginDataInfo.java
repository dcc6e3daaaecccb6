// Stand-in for the framework's Framework.PluginManagers.PluginDataInfo: a command (header and data)
// handed to a plugin, and the plugin's answer.
package Framework.PluginManagers;

public class PluginDataInfo
{
    private byte[] buffer;
    
    public byte[] getBuffer()
    {
        return buffer;
    }
    
    public void setBuffer(byte[] buffer)
    {
        this.buffer = buffer;
    }
}
