/*
 * Wraps a given command line as a configScript built on /system/bin/sh, named "shell" and always
 * reported executable; getCmdLine returns the text unchanged.
 */
package os.tools.console;

import os.tools.filterscript.configScript;

public class directCommand extends configScript {
    private String cmdLine;
    public directCommand(String addCmd) {
        super("/system/bin/sh");
        cmdLine=addCmd;
        setAlias("shell");
    }
    @Override
    public String getCmdLine() {
        return cmdLine;
    }
    @Override
    public String getBaseName() {
        return "shell";
    }
    @Override
    public boolean getIsExecutable() {
        return true;
    }
}
