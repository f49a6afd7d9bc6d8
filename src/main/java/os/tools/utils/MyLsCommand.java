/*
 * Runs a helper binary, whose path is fetched once from FilerootAux and cached. The call is bin
 * -command <name> [params...]. Each argument passes through validNameForShell and is
 * single-quoted. The command runs via Exec.runCmd in FilerootAux's root mode, and the result is
 * true only for exit status 0.
 */
package os.tools.utils;

import java.util.ArrayList;

import os.tools.browser.FilerootAux;

public class MyLsCommand {
	 
	private static String bin=null;
	
	private static synchronized String getBinName(){
		if (bin==null)bin=FilerootAux.getMyLsPath();
		return bin;
	}

	

	
	private static boolean runCommand(String cmdName,String[] param,ArrayList output) {
		boolean ret=true;
		
		String[] script;
		
		// Parameters follow the three fixed arguments, so df with params {p} runs bin, -command,
		// df, p.
		if (param!=null){
			script = new String[3+param.length];
			
			for(int i=0;i<param.length;i++){
				script[3+i]=param[i];
			}
		}else
			script=new String[3];
		
		script[0]=getBinName();
		script[1]="-command";
		script[2]=cmdName;
		
		String cmd="";
		for(int i=0;i<script.length;i++){
			cmd+="'"+ FilerootAux.validNameForShell(script[i])+"' ";
		}
		
		if (Exec.runCmd(cmd,FilerootAux.getRootMode(),output)!=0) ret=false;
		return ret; 
	}
	
	
	public static boolean df(ArrayList output,String params[]){
		return runCommand("df", params, output);
	}
	
	
	
}
