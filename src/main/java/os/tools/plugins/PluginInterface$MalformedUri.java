package os.tools.plugins;

/**
 * Checked exception with no message, caught by the editor around PluginManager.parseUri.
 */
public class PluginInterface$MalformedUri extends Exception{}
