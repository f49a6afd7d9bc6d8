/*
 * Feeds a list with text rows and a per-row enabled flag. A null flag array becomes all true, and
 * rows are drawn light grey when enabled and dark grey when not. Because areAllItemsEnabled
 * returns false, the list asks isEnabled for each row, so disabled rows take no clicks. A passed
 * flag array is stored as given and must be as long as the items.
 */
package os.tools.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class scriptsAdapter extends ArrayAdapter{

	public scriptsAdapter(Context context, int textViewResourceId,
			CharSequence[] objects,boolean[] enabled) {
		super(context, textViewResourceId, objects);
		objts = objects;
		resId = textViewResourceId;
		if(enabled == null){
			enabled = new boolean[objects.length];
			for(int i=0;i<objects.length;i++)
				enabled[i]=true;
		}
		this.enabled=enabled;
	}
	public void setEnabled(int i,boolean v){
		enabled[i]=v;
	}
	public boolean areAllItemsEnabled (){return false;}
	public boolean isEnabled(int i){return enabled[i];}

	private final CharSequence[] objts;
	private final int resId;
	private final boolean[]enabled;
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View toReturn=convertView;
		// A recycled view is reused; otherwise a new one is inflated from the layout given to the
		// constructor.
		if(toReturn==null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			toReturn= inflater.inflate(resId,null);
		}
		TextView tv=(TextView)toReturn.findViewById(android.R.id.text1);
		// A change to a row's enabled flag shows only when getView runs again for that row.
		tv.setTextColor(isEnabled(position)?0xFFCCCCCC:0xFF444444);
		tv.setText(objts[position]);
		return toReturn;
	}
	
	

}
