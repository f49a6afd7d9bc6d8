package os.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import os.tools.main.InfiniteViewPager;
import os.tools.main.launcherActivityReal;
import os.tools.scriptmanager.R;

/**
 * The README's start command (not a test: surefire runs it only when named): starts the app as
 * Android does, from the manifest's launcher intent, prints the page shown and writes a
 * screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// the host's fresh device storage is empty: give it the folders a device has, and a script
		File storage = Environment.getExternalStorageDirectory();
		new File(storage, "Download").mkdirs();
		new File(storage, "Music").mkdirs();
		try (FileOutputStream os = new FileOutputStream(new File(storage, "hello.sh"))) {
			os.write("#!/system/bin/sh\necho hello\n".getBytes());
		}
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, launch).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		InfiniteViewPager pager = (InfiniteViewPager) a.findViewById(R.id.pager);
		System.out.println("Shown page: " + launcherActivityReal.TypeFragment.values()[pager.getCurrentItem()]);
		View decor = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		File out = new File("target/start-screen.png");
		out.getParentFile().mkdirs();
		save(b, out);
		// a dialog shown at start floats over the page: it gets its own picture
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			Bitmap db = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
			dv.draw(new Canvas(db));
			save(db, new File("target/start-dialog.png"));
			System.out.println("Dialog shown over it: target/start-dialog.png");
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void save(Bitmap b, File f) throws Exception {
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
