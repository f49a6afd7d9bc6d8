/*
 * List adapter for a directory listing that fills in each entry's mime type and icon lazily. The
 * constructor starts a ListingThread that pushes every entry onto a work stack and then stays in
 * atenderPeticionesItem, popping entries, resolving undetermined mimes and posting one
 * InvalidateViewsRunnable per batch. getView also pushes entries that are still undetermined. A
 * boolean array parallel to the items tracks selection, and updater keeps it aligned when a single
 * entry is added or removed.
 */
package os.tools.browser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import os.tools.main.SMFragment;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;
import os.tools.utils.Misc;
import os.tools.utils.SMsg;
import os.tools.utils.SynchronizedStack;

public class filerootAdapter extends ArrayAdapter {

	private static final String LOG_TAG = filerootAdapter.class.getName();
	/**
	 * Selection flags indexed like the adapter items; updater rebuilds the array whenever it
	 * inserts or removes an item so the indices stay aligned.
	 */
	private boolean[] selected = null;
	/**
	 * Entries waiting for mime resolution, pushed by ListingThread and getView and popped by the
	 * worker loop.
	 */
	private SynchronizedStack itemsSolicitados;
	private boolean finalizando = false;
	/**
	 * Set by the worker when it posts a redraw and cleared by InvalidateViewsRunnable, so at most
	 * one redraw is pending at a time.
	 */
	boolean invalidationsRequested = false;
	SMFragment mActivity;
	Thread listingThread;
	private filerootAdapter.ExtraIcons updateIcons = null;

	/**
	 * Pixel sizes for the icon and the two text lines; setZoom recomputes them by adding zoom sp
	 * to the 7 and 9 sp bases, so zoom 2 gives 9 and 11 sp.
	 */
	private int iconSize = Bitmaps.getZoomPxSize(Bitmaps.Sizes.DPI32); // p/icono en pixeles.
	private int lsTxtSize = Misc.getSpToPixel(SManagerApp.getContext(), 7);
	private int archiveTxtSize = Misc.getSpToPixel(SManagerApp.getContext(), 9);

	public filerootAdapter(SMFragment mActivity, int res, int txt, List objects) {
		super(mActivity.getBaseContext(), res, txt, objects);
		itemsSolicitados = new SynchronizedStack();
		this.mActivity = mActivity;
		selected = new boolean[objects.size()];
		clearSelections();
		listingThread = new ListingThread(this, objects);
		listingThread.start();
	}// fin constructor

	public void setZoom(int zoom) {
		iconSize = Bitmaps.getPxSize(Bitmaps.Sizes.DPI32, zoom);
		lsTxtSize = Misc.getSpToPixel(SManagerApp.getContext(), 7 + zoom);
		archiveTxtSize = Misc.getSpToPixel(SManagerApp.getContext(), 9 + zoom);
	}

	public void clearSelections() {
		for (int i = 0; i < selected.length; i++)
			selected[i] = false;
	}// clearSelections

	/**
	 * Flips the flag of the first non-up item equal to file and returns its new value; a second
	 * equal item, or no non-up match, throws RuntimeException.
	 */
	public boolean toggleSelection(Fileroot file) {
		int pos;
		for (pos = 0; pos < getCount(); pos++) {
			Fileroot match = (Fileroot) getItem(pos);
			if (match.equals(file) && !match.isUp()) {
				selected[pos] = selected[pos] ? false : true;
				break;
			}
		}// for
		// Scans the rest of the list for another equal item, up entries included.
		for (int i = pos + 1; i < getCount(); i++)
			if ((((Fileroot) getItem(i))).equals(file))
				throw new RuntimeException("Multiple match");
		// Reached when no non-up item matched, for example when file equals only the up entry.
		if (pos >= getCount())
			throw new RuntimeException("Not found " + file.getRealPath());
		return selected[pos];
	}// toogleSelection

	/**
	 * Marks every item equal to file as selected, except up entries, which are forced to
	 * unselected; unlike toggleSelection it never throws.
	 */
	public void forceSelected(Fileroot file) {

		for (int pos = 0; pos < getCount(); pos++) {
			Fileroot match = (Fileroot) getItem(pos);
			if (match.equals(file))
				selected[pos] = match.isUp() ? false : true;
		}// for
	}

	public void setUpdateIcons(filerootAdapter.ExtraIcons extraIcons) {
		updateIcons = extraIcons;
	}

	/**
	 * Sets the stop flag under the adapter lock and interrupts the worker; the worker checks the
	 * flag before each pop, and the loop swallows an interrupt.
	 */
	synchronized void finalizar() {
		finalizando = true;
		listingThread.interrupt();
	}

	final void atenderPeticionesItem() {
		Fileroot f;
		// Runs on ListingThread, which is lowered to minimum priority so mime probing yields to
		// the UI.
		listingThread.setPriority(Thread.MIN_PRIORITY);
		invalidationsRequested = false;
		// A single runnable is reused for every redraw post.
		InvalidateViewsRunnable ivr = new InvalidateViewsRunnable(this);
		while (true) {
			while (true) {
				if (finalizando) {
					return;
				}
				try {
					boolean enviarMimeSolicitado;
					// An interrupt here is caught below and the loop continues, so the method only
					// returns once finalizando is set.
					f = (Fileroot) itemsSolicitados.pop();
					Thread.yield();
					synchronized (f) {
						enviarMimeSolicitado = false;
						// Only "UND" entries are processed. FilerootAux entries are reloaded
						// first, and if the mime is still "UND" or "UNK" it is guessed from the
						// extension. Any entry that started as "UND" requests a redraw, even if
						// its mime did not change.
						if (f.getMime().equals("UND")) {
							if (f instanceof FilerootAux)
								f.reload();
							if (f.getMime().equals("UND")
									|| f.getMime().equals("UNK")) {
								f.setMime(MimeType.getExtensionMimetype(f));
							}
							enviarMimeSolicitado = true;
						}
					}
					if (enviarMimeSolicitado) {
						synchronized (this) {
							Thread.yield();
							// The flag keeps the queue to one InvalidateViewsRunnable; updates
							// that arrive before it runs are covered by that same redraw.
							if (!invalidationsRequested && !finalizando) {
								invalidationsRequested = true;
								mActivity.runOnUiThread(ivr);
							}
						}// sync
					}// if enviarMime
				} catch (InterruptedException e) {
				}
			}// while (true)
		}// while (true)
	}// atenderPeticionesItem

	final void requestItemMime(Fileroot f) {
		itemsSolicitados.push(f);
	}// requestItemMime

    /**
     * Drops each cached icon under its entry's lock, so the next getView rebuilds it.
     */
    public void clearIcons() {
        for (int i=0; i<this.getCount(); i++) {
            Fileroot f = (Fileroot)this.getItem(i);

            synchronized(f) {
                f.setIcon(null);
            }
        }
    }

    /**
     * Reuses the row's ViewHolder when a view is recycled, reapplies the zoom-dependent sizes on
     * every call, and fills the row under the entry's lock so it cannot interleave with the
     * worker's mime update.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Bitmap icon = null;
    	filerootAdapter.ViewHolder holder;
    	
    	if (convertView == null) {
    		convertView = mActivity.getLayoutInflater(null).inflate(R.layout.browser_list_item, parent, false);
    		holder = new filerootAdapter.ViewHolder(this);
    		holder.archive = (TextView)convertView.findViewById(R.id.archive);
    		holder.lsinfo = (TextView)convertView.findViewById(R.id.lsinfo);
    		holder.icon = (ImageView)convertView.findViewById(R.id.icon);
    		convertView.setTag(holder);
    	} else {
    		holder = (filerootAdapter.ViewHolder)convertView.getTag();
    	}
    	
    	holder.archive.setTextSize(TypedValue.COMPLEX_UNIT_PX, archiveTxtSize);
    	holder.lsinfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, lsTxtSize);

        LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(iconSize, iconSize);
        holder.icon.setLayoutParams(params);

        // Obtenemos el objeto
        Fileroot f = (Fileroot)getItem(position);
                
        synchronized(f) {
        	// Entries still "UND" go back on the work stack; the up entry never does.
        	if (!f.isUp() && f.getMime().equals("UND"))
				requestItemMime(f);

            // Cargamos el icono
            String txt = f.getName();
            // With no cached icon it tries the ExtraIcons hook, then the mime icon; the result is
            // cached only once the mime is known, so an "UND" icon is rebuilt on a later call.
            if (f.getIcon() == null) {
                if (updateIcons != null) {
                    if (f.isLink()) {
                        icon = updateIcons.updateIconLink(f);
                    } else {
                        icon = updateIcons.updateIcon(f);
                    }
                }

                if (icon == null) {
                    icon = MimeType.getIcon(mActivity.getBaseContext(), f);
                }

                if (!f.getMime().equals("UND"))
                    f.setIcon(icon);
            } else {
                // With a cached icon the hook may still replace it; a null from the hook keeps the
                // cached icon.
                if (updateIcons != null) {
                    if (f.isLink()) {
                        icon = updateIcons.updateIconLink(f);
                    } else {
                        icon = updateIcons.updateIcon(f);
                    }
                }

                if (icon != null)
                    f.setIcon(icon);

                icon = f.getIcon();
            }

            holder.icon.setImageBitmap(icon);

            // Gray by default and red for a dead link; a selected row is green whatever its link
            // state.
            int color = Color.GRAY;
            if (f.isLink()) {
                txt += " -> " + f.getLink();
                holder.archive.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
                if (f.isDeadlink()) {
                    color=Color.RED;
                }
            } else {
                holder.archive.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            }
            holder.archive.setTextColor (selected[position] ? Color.GREEN : color);

            holder.archive.setText(txt);
            holder.lsinfo.setText(f.getLsInfo());
        }

        return convertView;
    }

	public boolean isSelected(int position) {
		return selected[position];
	}// isSelected

	// Le proporcionan una linea para actualizar, si despues de leer el
	// archivo (otra vez) de la linea no cambio nada significa que es el
	// mismo o se elimino (tenga en cuenta que pueden ser varios eliminados)
	//
	// Lo que se hace es actualizar o añadir los elementos si tuvieron
	// alguna modificacion o añadieron nuevo y quitar el ancio
	public synchronized boolean updater(Fileroot padre, String eliminar) {
		// A null name changes nothing and returns false.
		if (eliminar != null) {
			// --- Buscamos el elemento y lo eliminamos
			for (int i = 0; i < getCount(); i++) {
				Fileroot f = (Fileroot) getItem(i);
				// The named entry is reloaded. If it is gone, it is removed and the flags after it
				// shift down by one, so removing index 2 of 5 keeps the old flags 0, 1, 3 and 4.
				// If it still exists, nothing changes. Either way the method returns true.
				if (f.getName().equals(eliminar)) {
					f.reload();
					if (!f.exists()) {
						remove(f);
						// Elminar del grupo de seleccionados.
						boolean seleccionadosNuevos[] = new boolean[getCount()];
						for (int j = 0; j < getCount(); j++)
							if (j < i)
								seleccionadosNuevos[j] = selected[j];
							else
								seleccionadosNuevos[j] = selected[j + 1];
						selected = seleccionadosNuevos;
					}
					return true;
				}// if

			}// for
			// --- Si no, lo encontro es por que lo añadieron
			Fileroot n = padre.newChild(eliminar);
			boolean anyadido = false;
			boolean seleccionadosNuevos[] = new boolean[getCount() + 1];
			int count = getCount();
			int i;
			for (i = 0; i < count; i++) {
				Fileroot f = (Fileroot) getItem(i);
				// Example: items a, c, d with flags T, F, T and new b. a copies to 0, b is
				// inserted at 1 with F, and the old flags of c and d go to 2 and 3, giving T, F,
				// F, T. The loop bound is the count before insertion.
				int dif = n.compareTo(f);
				if (dif < 0) { // El nuevo es menor
					if (!anyadido) {
						seleccionadosNuevos[i] = false;
						insert(n, i);
						anyadido = true;
					}
					// Copiamos en este for como se quedaron los anteriores
					// y mas uno que se coloca en el primer if
					seleccionadosNuevos[i + 1] = selected[i];
				} else {
					// An equal item means the file is already listed: it logs and returns false
					// with the list and flags unchanged, but finding one after an insert throws.
					if (dif == 0) {
						if (anyadido)
							throw new RuntimeException("Unexpected");
						SMsg.e(LOG_TAG, "Found existing object");
						return false;
					} else {
						// Copiamos en este for como se quedaron los anteriores
						seleccionadosNuevos[i] = selected[i];
					}
				}
			}// for
			// The new item sorts after every existing one, or the list was empty, so it is
			// appended with its flag false in the last slot.
			if (!anyadido) {
				add(n);
				seleccionadosNuevos[i] = false;
			}
			selected = seleccionadosNuevos;
			return true;
		}// if
		return false;
	}

	/**
	 * Caches a row's child views in the view's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		final filerootAdapter adapter;
		TextView archive;
		TextView lsinfo;
		ImageView icon;
	
		ViewHolder(filerootAdapter adapter) {
			this.adapter = adapter;
		}
	}

	/**
	 * Optional hook for custom icons; returning null falls back to the cached or mime-based icon.
	 */
	public interface ExtraIcons {
		public Bitmap updateIcon(Fileroot f);
		public Bitmap updateIconLink(Fileroot f);
	}
}
