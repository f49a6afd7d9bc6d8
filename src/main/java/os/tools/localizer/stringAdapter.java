/*
 * ArrayAdapter over transRecord rows that shows each default string, green if translated and gray
 * if not, with the translation beneath it. A row click asks the activity to translate that
 * record's current position. randomize and sort reorder the rows and then apply sortFilled, which
 * keeps untranslated records ahead of translated ones. Because ArrayAdapter.sort uses a stable
 * sort, the earlier order survives within each group.
 */
package os.tools.localizer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Comparator;
import java.util.List;
import java.util.Random;

import os.tools.localizer.localizator.transRecord;
import os.tools.scriptmanager.R;

class stringAdapter extends ArrayAdapter implements OnClickListener, Comparator<transRecord>  {

	private static final String LOG_TAG = stringAdapter.class.getName();
	private final localizator mActivity;
	/**
	 * Orders records alphabetically by default text; the one-element arrays make the loop run
	 * once.
	 */
	private static Comparator<transRecord> sorter = new Comparator<transRecord>() {

		@Override
		public final int compare(transRecord a, transRecord b) 
		{
	    // setup the values for the comparison
			String[] o1Values = { a.defecto };
			String[] o2Values = { b.defecto };
			int i = 0;
			for(String str : o1Values)
			{
				// get the result of the comparison
				int result = str.compareTo(o2Values[i++]);
				// if the result is not 0 then the values are different so
				// return the result
				if(result != 0)
				{
					return result;
				}
			}
		return 0;
	}
	};

	public stringAdapter(localizator context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		mActivity=context;
	}
	
	
	/**
	 * Linear search by resource name; throws if no row has that ID.
	 */
	public transRecord getItem(String key) {
		for( int j=0; j<getCount(); j++)
			if( key.equals(((transRecord)getItem(j)).id))
					return (transRecord)getItem(j);
		throw new RuntimeException("Item "+key+" not found");	
	}


	static class ViewHolder {
	    TextView defecto;
	    TextView local;
	    transRecord item;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		ViewHolder holder;
// recycle views, but NOTE: hover view Listener if items move orders is required.
		if( rowView==null) {
			holder= new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.localizator_list_item, parent, false);
			holder.defecto= (TextView) rowView.findViewById(R.id.defecto);
			holder.local=(TextView) rowView.findViewById(R.id.local);
			rowView.setTag(holder);
			rowView.setOnClickListener(this);
		} else {
			holder= (ViewHolder) rowView.getTag();
		}

		// Stored on every bind, not only at inflation, so a recycled row's click handler reports
		// the record it now shows.
		holder.item = ((transRecord)getItem(position));
		holder.defecto.setText((((transRecord)getItem(position))).defecto);

		String sl= (((transRecord)getItem(position))).local;
		holder.defecto.setTextColor((sl!=null) && (sl.length()>0) ? Color.GREEN : Color.GRAY);
		holder.local.setText((((transRecord) getItem(position))).local);

		return rowView;
	}


	@Override
	public void onClick(View v) {
		transRecord record=((ViewHolder)v.getTag()).item;
		// getPosition finds the record's current index, which stays correct after re-sorting.
		mActivity.translateSelected(getPosition(record));
	}
	
	void sortFilled() {
		super.sort(new Comparator<transRecord>() {
			public int compare(transRecord o1, transRecord o2) {
				return stringAdapter.this.compare(o1, o2);
			}

		});
    }

	/**
	 * Records with text sort after those without; two with text compare by default text, and two
	 * without compare equal, so the stable sort keeps their earlier order.
	 */
	@Override
	public int compare(transRecord lhs, transRecord rhs) {
		int cmp;
		if( lhs.hasLocaltext()&&rhs.hasLocaltext()) {
			cmp = lhs.defecto.compareTo(rhs.defecto);
		} else {
			if( lhs.hasLocaltext()) cmp=1;
			else	if( rhs.hasLocaltext()) cmp =-1;
					else cmp=0;
		}
		return cmp;
	}
	
	/**
	 * Moves a random item from the first k to the end, then shrinks k, so items not yet moved
	 * always fill the front. Example with A,B,C: picking 1 gives A,C,B, picking 0 gives C,B,A,
	 * picking 0 gives B,A,C.
	 */
	void randomize() {
		Random r = new Random();
		int k = getCount();
		while (k>0) {
			int ix = r.nextInt(k); // 0..k-1
			k--;
			transRecord record = (transRecord) getItem(ix);
			remove(record);
			add(record);
		}
		sortFilled();
	}
	
	/**
	 * Alphabetical pass first; the stable sortFilled keeps each group alphabetical.
	 */
	void sort() {
		super.sort(sorter);
		sortFilled();
	}
	
}
