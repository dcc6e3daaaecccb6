// Stand-in for the framework's Framework.PluginManagers.PluginInfo: what a plugin tells of itself.
package Framework.PluginManagers;

public class PluginInfo
{
    private int majorGroup;
    private int minorGroup;
    private String version;
    private String wwn;
    private String description;
    
    public void setMajorGroup(int majorGroup)
    {
        this.majorGroup = majorGroup;
    }
    
    public void setMinorGroup(int minorGroup)
    {
        this.minorGroup = minorGroup;
    }
    
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    public void setWWN(String wwn)
    {
        this.wwn = wwn;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
}
