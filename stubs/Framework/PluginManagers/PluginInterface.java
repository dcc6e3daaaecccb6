// Stand-in for the framework's plugin interface: what the framework calls on each plugin it loads.
package Framework.PluginManagers;

import Framework.FrameworkInterface;

public interface PluginInterface
{
    boolean init(String pluginWWN, FrameworkInterface framework);
    PluginInfo getPluginInfo();
    boolean processCommand(PluginDataInfo pluginDataInfo);
    void shutdown();
}
