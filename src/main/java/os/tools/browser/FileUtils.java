/*
 * Formats a byte count as a short string with a 1024-based unit suffix (b, K, M, G or T), showing
 * one optional decimal place below 10. Zero or negative input gives an empty string.
 */
package os.tools.browser;

import java.text.DecimalFormat;

public class FileUtils{
    public static final float ONE_KB = 1024;
    public static final float ONE_MB = ONE_KB * ONE_KB;
    public static final float ONE_GB = ONE_KB * ONE_MB;
    public static final float ONE_TB = ONE_KB * ONE_GB;
    public static String byteCountToDisplaySize(long val) {
    	float size = val;
    	String formated="";
    	DecimalFormat df=null;
        char Unit = 'b';
        if(size <=0){
		    formated="";
		} else {
	    	// Each comparison is strict, so exactly 1024 stays "1,024b". 1536 gives 1.5 > 1,
	    	// becomes "K", and is formatted "1.5K".
	    	if((size/ONE_TB)>1){
	        	Unit='T';
	        	size=size/ONE_TB;
	        } else if ((size/ONE_GB)>1){
	        	Unit='G';
	        	size=size/ONE_GB;
	        } else if ((size/ONE_MB)>1){
	        	Unit='M';
	        	size=size/ONE_MB;
	        } else if ((size/ONE_KB)>1){
	        	Unit='K';
	        	size=size/ONE_KB;
	        }
	    	if(size<10){
		    	df=new DecimalFormat("#,##0.#"+Unit);
	    	}else{
	    		df=new DecimalFormat("#,##0"+Unit);
	    	}
		    formated=df.format(size); 
		}  	
        return formated;
   }

}
