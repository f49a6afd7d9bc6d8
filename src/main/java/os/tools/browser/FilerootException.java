/*
 * An exception that carries what the browser needs to draw an error row: a message, an optional
 * icon, an errno-style id and optional click and long-click handlers. fillErrno must run first
 * with a Context, because it builds the shared upward arrow icon and the code-to-message table
 * that checkException reads. Before that, any nonzero code gets the generic "Forbidden" message
 * with no icon. Exceptions built from a code use DefaultClickListener, so clicking them sends the
 * browser back to the parent directory.
 */
package os.tools.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.util.HashMap;

import os.tools.scriptmanager.R;
import os.tools.plugins.BaseBrowserInterface;

/**
 * Esta Excepcion es la encargada de representar en una interfaz gráfica
 * un icono y la informacion del error,ademas de los eventtos disponibles
 */
public class FilerootException extends Exception {

    Bitmap bmp;

    /**
     * Codes that get a localized message after fillErrno; the values follow the POSIX ENOENT and
     * EACCES numbers.
     */
    public static final int ENOENT = 2;
    public static final int EACCES = 13;

    private final FilerootException.onClickListener onClickListener;
    private final FilerootException.onLongClickListener onLongClickListener;
    private static Bitmap upBitmap = null;
    /**
     * Errno code for exceptions that checkException builds from the message table; the shorter
     * constructors and the "Forbidden" fallback store -1.
     */
    public final int id;

    private final static FilerootException.onClickListener defaultOnClickListener = new DefaultClickListener();
    /**
     * Maps a boxed Integer code to its localized message; empty until fillErrno runs.
     */
    private static HashMap errnos = new HashMap();

    protected static void fillErrno(Context context) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_left);
        Matrix m = new Matrix();
        // Rotating the left arrow by 90 degrees gives the icon shared by errno exceptions; the
        // source bitmap is recycled once the rotated copy exists.
        m.postRotate(90);
        upBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        src.recycle();

        errnos.put(ENOENT, context.getString(R.string.errno2));
        errnos.put(EACCES, context.getString(R.string.errno13));
    }

    private static FilerootException FilerootParseErrno(int ex) {
        FilerootException e = null;
        String msg;

        // Example: after fillErrno, code 13 finds its message and gets the up icon and id 13,
        // while code 5 finds nothing and becomes "Forbidden 5!!" with id -1 and no icon.
        msg = (String) errnos.get(ex);
        if (msg != null) {
            e = new FilerootException(msg, defaultOnClickListener, null, upBitmap, ex);
        }
        if (e == null) {
            e = new FilerootException("Forbidden " + ex + "!!", defaultOnClickListener);
        }
        return e;
    }

    @SuppressWarnings("unused")
    public static void checkException(int ex) throws FilerootException {
        // Zero means success and returns normally; any other value is thrown as a
        // FilerootException.
        if (ex != 0) {
            throw FilerootParseErrno(ex);
        }
    }

    @SuppressWarnings("unused")
    public static String getErrnoString(int e) {
        // Returns null for codes without a message, and for every code before fillErrno has run.
        return (String) errnos.get(e);
    }// fin getErrnoString

    public Bitmap getIcon() {
        return bmp;
    }

    public FilerootException(String msg) {
        this(msg, null, null, null, -1);
    }

    public FilerootException(String msg, Bitmap bmp) {
        this(msg, null, null, bmp, -1);
    }

    public FilerootException(String msg, FilerootException.onClickListener l) {
        this(msg, l, null, null, -1);
    }

    @SuppressWarnings("unused")
    public FilerootException(String msg, FilerootException.onClickListener l, Bitmap bmp) {
        this(msg, l, null, bmp, -1);
    }

    @SuppressWarnings("unused")
    public FilerootException(String msg, FilerootException.onClickListener l, FilerootException.onLongClickListener ll) {
        this(msg, l, ll, null, -1);
    }

    /**
     * Every other constructor funnels here, passing null for missing handlers or icon and -1 for
     * the id.
     */
    public FilerootException(String msg, FilerootException.onClickListener l, FilerootException.onLongClickListener ll, Bitmap bmp, int id) {
        super(msg);
        this.onClickListener = l;
        this.onLongClickListener = ll;
        this.bmp = bmp;
        this.id = id;
    }// FilerootException

    public FilerootException.onClickListener getOnClickListener() {
        return onClickListener;
    }

    public FilerootException.onLongClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

	/**
	 * Define una interfaz para gestionar los eventos Click el la GUI
	 */
	public interface onClickListener {
	    boolean onClick(FilerootException fe, BaseBrowserInterface baseBrowser);
	}

	/**
	 * Define una interfaz para gestionar los eventos LongClick el la GUI
	 */
	public interface onLongClickListener {
	    boolean onLongClick(FilerootException fe, BaseBrowserInterface baseBrowser);
	}
}
