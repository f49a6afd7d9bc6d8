/*
 * Shows script entries as list rows whose icon reflects the low four flag bits, whose text colour
 * shows whether the script's file exists and whether the item is marked selected, and whose run
 * area starts the script in the console. The icon tables are static and built once when the class
 * loads. The exist array runs parallel to the adapter's items, so every reorder or insert must
 * update both in step. A highlighted row index (selected, -1 for none) drives moving rows up and
 * down, where new folders are inserted, and the order that save writes back.
 */
package os.tools.filterscript;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import os.tools.browser.FilerootAux;
import os.tools.console.consoleActivity;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;

public class scriptsAdapter extends ArrayAdapter {
	Context mContext;
	int selected;
	/**
	 * One entry per adapter position; true when the entry is a directory or its real path exists.
	 */
	private boolean[] exist; 
	/**
	 * Indexed by flags & 0xf, so all 16 flag combinations have a ready icon.
	 */
	private static Bitmap[] bitmaps;
	private static Bitmap[] bitmapsLinks;
	
	static {
		runOnce();
	};
	
	/**
	 * The tag is the row's ViewHolder, set on the run area in getView, which gives the script to
	 * launch.
	 */
	private View.OnClickListener runClicker=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder h = (ViewHolder) v.getTag();			
			consoleActivity.launch(mContext, h.item);
		} };
	
	public scriptsAdapter(Context c, int id, int viewtext, int type) {
		super(c, id, viewtext, configScriptDB.getAllScripts(c,type, true));
		init(c);
	}
	
	public scriptsAdapter(Context c, int id, int viewtext, String pwd, int type) {
		super(c, id, viewtext, configScriptDB.getAllUnderFolder(c,pwd,type));
		
		init(c);
	}

	public scriptsAdapter(Context c, int id, int viewtext, configScript[] scripts) {
		super(c, id, viewtext, scripts);
		init(c);
	}
	
	/**
	 * Must run after the superclass constructor has filled the items, because it sizes exist from
	 * getCount.
	 */
	private void init(Context c) {
		mContext=c;
		exist = new boolean[getCount()];
		for (int i = 0; i < getCount(); i++) {
			configScript it = (configScript) getItem(i);
			exist[i]= it.getIsDirectory() || (new FilerootAux(it.getRealpath())).exists();
		}
		selected = -1;		
	}
	
	private static void runOnce() {
		bitmaps = new Bitmap[16];
		bitmapsLinks = new Bitmap[16];

		Bitmap runasroot = Bitmaps.getSquaredBitmapResource(R.drawable.runasroot,Bitmaps.Sizes.DPI16);
		Bitmap runatboot = Bitmaps.getSquaredBitmapResource(R.drawable.runatboot,Bitmaps.Sizes.DPI16);
		Bitmap runnetwork = Bitmaps.getSquaredBitmapResource(R.drawable.runnetwork,Bitmaps.Sizes.DPI16);
		Bitmap runfavorite = Bitmaps.getSquaredBitmapResource(R.drawable.runfavorite,Bitmaps.Sizes.DPI16);
		
		// Blank 32dp canvas that every combined icon starts from; small 16dp badges are placed on
		// a grid by column and row offsets.
		Bitmap resource = Bitmap.createBitmap(Bitmaps.getPxSize(Bitmaps.Sizes.DPI32),Bitmaps.getPxSize(Bitmaps.Sizes.DPI32),Bitmap.Config.ARGB_8888);

		// Index 0, with no flags set, uses the plain script icon instead of the blank canvas.
		bitmaps[0] = Bitmaps.getSquaredBitmapResource(R.drawable.script,Bitmaps.Sizes.DPI32);
		bitmapsLinks[0] = Bitmaps.convertToLink(bitmaps[0]);
		
		// one combined icon for every combination of the four flag bits
		for (int i = 1; i < bitmaps.length; i++) {		
			bitmaps[i] = resource;

			if ((i & configScriptFlags.RUN_AS_ROOT) != 0) { // isroot
				bitmaps[i] = Bitmaps.addBitmap(bitmaps[i], runasroot, 0, 0);
			}
			
			if ((i & configScriptFlags.RUN_AT_BOOT) != 0) { // run at boot
				bitmaps[i] = Bitmaps.addBitmap(bitmaps[i], runatboot, 2, 0);
			}
			
			if ((i & configScriptFlags.FAVORITE) != 0) { // favorite
				bitmaps[i] = Bitmaps.addBitmap(bitmaps[i], runfavorite, 0, 1);
			}
			
			
			if ((i & configScriptFlags.RUN_AT_NETWORK) != 0) { // network
				bitmaps[i] = Bitmaps.addBitmap(bitmaps[i], runnetwork, 2, 1);
			}
			bitmapsLinks[i] = Bitmaps.convertToLink(bitmaps[i]);
		}
	}
	
	/**
	 * Only the low four bits choose the entry, e.g. flags 0x13 gives index 3.
	 */
	public static Bitmap getIcon(configScript config, boolean link) {
		if (link) return bitmapsLinks[(config.getFlags()& 0xf)]; else return bitmaps[(config.getFlags()& 0xf)]; 
	}
	public static Bitmap getIcon(int flags, boolean link) {
		if (link) return bitmapsLinks[(flags& 0xf)]; else return bitmaps[(flags& 0xf)]; 
	}
	
	/**
	 * Recycled rows keep their ViewHolder in the view tag, so lookups happen only on inflation.
	 */
	public View getView(int pos, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = vi.inflate(R.layout.scripts_list_item, parent, false);

      holder.iconView = v.findViewById(R.id.dorunlayout);
      holder.archive = (TextView) v.findViewById(R.id.archive);
      holder.icon = (ImageView) v.findViewById(R.id.icon);
      holder.iconrun = (ImageView) v.findViewById(R.id.iconrun);
      
      holder.iconView.setTag(holder);
      v.setTag(holder);
		} else {
			holder=(ViewHolder)v.getTag();															        	  	
		}
		
	  holder.item = (configScript) getItem(pos);
	  
		// With no highlighted row the background is left as it is.
		if (selected>=0) {
			if (pos==selected) {
				v.setBackgroundColor(0xF0FFA500);
			} else {
				v.setBackgroundResource(android.R.color.transparent);
			}
		}
		
		// Red marks a missing file; otherwise green for items marked selected, gray for the rest.
		if (exist[pos]) {
			if (holder.item.selected) {
				holder.archive.setTextColor(Color.GREEN);
			} else {
				holder.archive.setTextColor(Color.GRAY);
			}
		} else {
	  	holder.archive.setTextColor(Color.RED);
		}
		
		holder.archive.setText(holder.item.getAlias());
		if (holder.item.getIsDirectory()) {
			holder.iconrun.setVisibility(View.INVISIBLE);
			holder.icon.setImageResource(R.drawable.scripts_folder);
			holder.iconView.setOnClickListener(null);
		} else {
			holder.iconrun.setVisibility(View.VISIBLE);
			holder.icon.setImageBitmap(bitmaps[(holder.item.getFlags()& 0xf)]);
			holder.iconView.setOnClickListener(runClicker);
		}
		
	  return v;
	}
	
	/**
	 * Clamps only the upper end: with 5 items, pos 9 becomes 4; with no items it becomes -1.
	 */
	public void setSelected(int pos) {
		selected = pos>(getCount()-1)?(getCount()-1):pos;
	}
	
	public int getSelected() {
		return selected;
	}
	
	/**
	 * Does nothing with no highlight or on the last row; e.g. highlighted 2 of 5, the item is
	 * removed and reinserted at 3 and the highlight follows it.
	 */
	public void selectedDown() {
		if (selected<0 || selected >= (getCount()-1) ) {
			return;
		}
		boolean tmp=exist[selected];
		exist[selected]=exist[selected+1];
		exist[selected+1]=tmp;
		configScript item=(configScript) this.getItem(selected);
		this.remove(item);
		selected++;
		this.insert(item,selected);
	}

	/**
	 * Decrements first and moves the item above down instead: highlighted 3, the item at 2 is
	 * reinserted at 3, so the highlighted item ends at 2.
	 */
	public void selectedUp() {
		if (selected<=0 || selected >= (getCount()) ) {
			return;
		}
		boolean tmp=exist[selected-1];
		exist[selected-1]=exist[selected];
		exist[selected]=tmp;
		selected--;
		configScript item=(configScript) this.getItem(selected);
		this.remove(item);
		this.insert(item,selected+1);
	}

	/**
	 * Stores each row's current position as its favorite index; the result is always true.
	 */
	public boolean save() {
		configScriptDB scriptscfg=new configScriptDB(mContext);
		for (int i = 0; i < getCount(); i++) {
			configScript item=(configScript) this.getItem(i);
			scriptscfg.updateFavoriteIndex(item, i);
		}
		scriptscfg.close();
		return true;
	}

	/**
	 * Inserts after the highlight (position 0 when none) and rebuilds exist: e.g. length 3,
	 * highlight 1 gives entries 0–1 copied, true at 2, old entry 2 at 3, and the highlight moves
	 * to the new folder.
	 */
	public void addFolder(String basepath, String name) {
		configScriptDB scriptscfg=new configScriptDB(mContext);
		configScript item=scriptscfg.addFolder(basepath+"/"+name);
		this.insert(item,selected+1);		
		boolean buffer[]=new boolean[exist.length+1];
		int i=0;
		while (i<=selected) {
			buffer[i]=exist[i];
			i++;
		}
		
		buffer[i++]=true;
		selected++;
		while (i<buffer.length) {
			buffer[i]=exist[i-1];
			i++;
		}
		
		exist=buffer;
		scriptscfg.close();
	}

	/** The views of one row and the script it shows. */
	class ViewHolder {
		View iconView;
		TextView archive;
		ImageView icon;
		ImageView iconrun;
		configScript item;
	}

}
