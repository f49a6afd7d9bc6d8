package os.tools.console;

import android.view.View;

import java.util.Vector;

import os.tools.manager.androidShellPty$dataEjecutando;

class consoleActivity$saveStatus
{
		final consoleActivity console;
		boolean running;
		Vector cmdOut;
		androidShellPty$dataEjecutando ejecutando;
		boolean statusBarInvisible;
		boolean wasShown;
		consoleActivity$saveStatus(consoleActivity console)
		{
			this.console=console;
			this.running=console.running;
			this.cmdOut=console.cmdOut;
			this.ejecutando=console.ejecutando;
			this.statusBarInvisible=console.statusBar.getVisibility()==View.GONE;
			console.emulatorView.free();
		}
}
