/*
 * Shows the app's About dialog: it reads the installed version, builds a message with version, an
 * optional ads notice and the help text, turns parts of that text into links, and shows it in a
 * cancelable alert. All work happens in the one static `show` call. If the package info can't be
 * read, a toast is shown instead of the dialog.
 */
package os.tools.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import os.tools.scriptmanager.R;

public class About {
    final static private String HOMEPAGE = "http://help-pages.example/";
    final static private String BUY_LINK = "https://play.google.com/store/apps/details?id=os.tools.scriptmanagerpro";

    public static void show(Context context) {
        PackageInfo pInfo;
        try {
            // Reads the version of this app's own package; on `NameNotFoundException` the method
            // returns early with a toast and no dialog.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "Unable show help", Toast.LENGTH_SHORT).show();
            return;
        }
        String version = pInfo.versionName;
        String getPro =  context.getString(R.string.getpro);
        String title = context.getString(R.string.about) + " " + context.getString(R.string.zt_app_name);
        String message = String.format("Version: %s", version);
        // Builds without a package name ending in "pro" get an ads notice plus the `getPro` text;
        // that same text is matched again below to link it to `BUY_LINK`.
        if (!context.getPackageName().endsWith("pro")) {
            message += " (Ads)." + getPro;
        }
        String helpStr = context.getString(R.string.about_help);
        final TextView msg = new TextView(context);
        final SpannableString s = new SpannableString(helpStr);
        msg.setPadding(5, 5, 5, 5);
        // Concatenating the `SpannableString` uses only its text, so the help string arrives as
        // plain characters and gets its links from the Linkify passes below.
        message += "\n\n" + s;
        msg.setText(message);
        Linkify.addLinks(msg, Linkify.ALL);
        Pattern pattern = Pattern.compile("@([A-Za-z0-9_-]+)");
        String url = "http://twitter.com/";
        // The filter returns capture group 1, so a word "@abc" is linked to the URL prefix plus
        // "abc", without the "@".
        Linkify.addLinks(msg, pattern, url, null, new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return match.group(1);
            }
        });

        pattern = Pattern.compile("SManager");

        // Returning "" makes every "SManager" occurrence link to exactly `HOMEPAGE`, with nothing
        // of the matched text appended.
        Linkify.addLinks(msg, pattern, HOMEPAGE, null, new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return "";
            }
        });
        // The `getPro` text is used as the regex, so the ads suffix added above becomes a link to
        // `BUY_LINK`; pro builds lack that text, so the pattern matches nothing.
        pattern = Pattern.compile(getPro);
        Linkify.addLinks(msg, pattern, BUY_LINK, null, new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return "";
            }
        });
        new AlertDialog.Builder(context).setTitle(title)
                .setCancelable(true)
                .setIcon(R.drawable.icon)
                .setPositiveButton(context.getString(R.string.ok), null)
                .setView(msg).show();
    }
}
