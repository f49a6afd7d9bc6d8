/*
 * Shows connectionInfo rows, each with a name, URI text and icon from connection_list_item, and
 * reuses rows through a ViewHolder stored as the row's tag. Taps and long presses on a row are
 * passed to abstract overloads that receive that row's connectionInfo, so subclasses decide what a
 * click does.
 */
package os.tools.plugins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import os.tools.scriptmanager.R;

abstract class UrisAdapter extends ArrayAdapter<PluginManager.connectionInfo> implements View.OnClickListener,View.OnLongClickListener {
	
	
	public UrisAdapter(Context context, List<PluginManager.connectionInfo> list) {
		super(context, R.layout.connection_list_item, R.id.name, list);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;

		// Only new rows are inflated and get listeners; a recycled row keeps its holder and
		// listeners.
		if (convertView == null) {	

			holder=new ViewHolder(this);

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.connection_list_item, parent, false);
			holder.name=(TextView)convertView.findViewById(R.id.name);
			holder.conInfo=(TextView)convertView.findViewById(R.id.coninfo);
			holder.icon=(ImageView)convertView.findViewById(R.id.icon);

	        convertView.setTag(holder);
	        convertView.setOnLongClickListener(this);
	        convertView.setOnClickListener(this);
	        
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
		
		PluginManager.connectionInfo ci=getItem(position);
	    
		// Rebound on every call, so a recycled row reports the entry it now shows and not the one
		// it was created for.
		holder.item=ci;
		
	    holder.name.setText(ci.name);
	    holder.conInfo.setText(ci.uri.toString());
	    holder.icon.setImageBitmap(ci.bmp);
	    

	    return convertView;
    }

	public abstract boolean onLongClick(PluginManager.connectionInfo v);

	@Override
	public boolean onLongClick(View v) {
		 // The listener sits on the row root, whose tag is the holder, so the cast holds.
		 ViewHolder holder = (ViewHolder) v.getTag();
		return onLongClick(holder.item);
	}

	public abstract void onClick(PluginManager.connectionInfo v);

	@Override
	public void onClick(View v) {
		ViewHolder holder = (ViewHolder) v.getTag();
		onClick(holder.item);
	}

	static class ViewHolder{
		TextView name,conInfo;
		ImageView icon;
		PluginManager.connectionInfo item;
		
		final UrisAdapter adapter;
		ViewHolder(UrisAdapter adapter){
			this.adapter=adapter;
		}
	}
};
