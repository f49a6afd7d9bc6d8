package os.tools.manager;
