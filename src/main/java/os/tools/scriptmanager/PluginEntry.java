/*
 * Pairs a plugin id with its DexClassLoader; PluginDownloadThread removes entries by this id.
 */
package os.tools.scriptmanager;

import dalvik.system.DexClassLoader;

final class PluginEntry
{
    public PluginEntry(String pluginId, DexClassLoader classLoader)
    {
        this.pluginId = pluginId;
        this.classLoader = classLoader;
    }
    
    final String pluginId;
    final DexClassLoader classLoader;
}
