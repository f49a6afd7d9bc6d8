/*
 * Builds and caches the list of keys shown on the console's extra key bar. The list is static and
 * rebuilt lazily: getAllButtons and getShowKeys call reloadButtons while needReload is set. A
 * reload adds an optional push pin, each fixed key whose own setting is on, and the alias keys
 * from their own preferences file, sorted by alias. updateButtons only raises the flag, so a
 * change appears on the next read. Alias keys are added, edited and removed through dialogs that
 * commit the change, raise the flag and ask the Preferences screen to refresh its alias list.
 */
package os.tools.console;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

public class consoleExtraButtons {
    /**
     * Whether the bar has anything to show; each reload sets it.
     */
    private static boolean showExtraKeys = true;
    private static boolean needReload = true;//always reload on start
    /**
     * The fixed keys in bar order, each with a label resource, the characters written when pressed
     * (null for the Ctl and Alt toggles), repeat and toggle. Sys and Pause are the only keys that
     * neither repeat nor toggle.
     */
    private static extraButton staticButtons[] = new extraButton[]{
            new extraButton(R.string.key_ctl,null,false,true) ,
            new extraButton(R.string.key_alt,null,false,true) ,
            new extraButton(R.string.zt_key_arrowL,"\033[D",true,false) ,
            new extraButton(R.string.key_arrowU,"\033[A",true,false) ,
            new extraButton(R.string.key_arrowD,"\033[B",true,false) ,
            new extraButton(R.string.zt_key_arrowR,"\033[C",true,false) ,
            new extraButton(R.string.key_tab,"\t",true,false) ,
            new extraButton(R.string.key_esc,"\033",true,false) ,
            new extraButton(R.string.key_sup,"\033[3~",true,false) ,
            new extraButton(R.string.key_del,"\177",true,false) ,
            new extraButton(R.string.key_home,"\033[1~",true,false) ,
            new extraButton(R.string.key_end,"\033[4~",true,false) ,
            new extraButton(R.string.key_pgplus,"\033[5~",true,false) ,
            new extraButton(R.string.key_pgminus,"\033[6~",true,false) ,
            new extraButton(R.string.key_ins,"\033[2~",true,false) ,
            //F1 - F12
            new extraButton(R.string.key_f1,"\033OP",true,false) ,
            new extraButton(R.string.key_f2,"\033OQ",true,false) ,
            new extraButton(R.string.key_f3,"\033OR",true,false) ,
            new extraButton(R.string.key_f4,"\033OS",true,false) ,
            new extraButton(R.string.key_f5,"\033[15~",true,false) ,
            new extraButton(R.string.key_f6,"\033[17~",true,false) ,
            new extraButton(R.string.key_f7,"\033[18~",true,false) ,
            new extraButton(R.string.key_f8,"\033[19~",true,false) ,
            new extraButton(R.string.key_f9,"\033[20~",true,false) ,
            new extraButton(R.string.key_f10,"\033[21~",true,false) ,
            new extraButton(R.string.key_f11,"\033[23~",true,false) ,
            new extraButton(R.string.key_f12,"\033[24~",true,false) ,
            new extraButton(R.string.key_sys,"\033[32~",false,false) ,
            new extraButton(R.string.key_pause,"\033[34~",false,false)
    };

    /**
     * The live list handed to callers; reloadButtons clears and refills this same object under its
     * lock, so callers holding it see the new contents.
     */
    private static Vector buttons= new Vector();

    public static Vector getAllButtons(Context c) {
        if(needReload)
            reloadButtons(c);
        return buttons;
    }
    /**
     * Returns every fixed key whatever the settings say, and ignores c.
     */
    public static extraButton[] getExtraButtons(Context c) {
        return staticButtons;
    }
    private static void reloadButtons(Context c) {
        synchronized (buttons) {
            buttons.clear();
            // The push pin goes in first, so it is index 0 whenever it is shown.
            if(Preferences.getShowPushPin(c)) {
                // push pin button, kept in the same list as the extra keys
                buttons.add(new extraButton(R.string.pushpin, null, false, true));
            }
            if(Preferences.getShowExtraKeys(c)) {
                for(int i=0;i<staticButtons.length;i++) {
                    // Each key's setting is looked up by its label text, so that text is the
                    // preference key.
                    if(Preferences.getShowKey(c, c.getString(staticButtons[i].resNameId)))
                        buttons.add(staticButtons[i]);
                }
            }
            // Alias keys need isInited(c) as well as their own setting.
            if(scriptManagerActivity.isInited(c) && Preferences.getShowAliasKeys(c)) {
                for(extraButton eb:PreferencesAliasKeys.getButtons(c)) {
                    buttons.add(eb);
                }
            }
            //remove the push pin if it is the only thing there
            if(Preferences.getShowPushPin(c)) {
                // A single entry here can only be the push pin, since it is added first. For
                // example, pin on, extra keys off and no aliases give one entry, so the bar is
                // emptied and showExtraKeys becomes false.
                if(buttons.size() == 1)
                    buttons.clear();
            }
            showExtraKeys=buttons.size()>0;
            needReload=false;
        }
    }
    public static boolean getShowKeys(Context c) {
        if(needReload)
            reloadButtons(c);
        return showExtraKeys;
    }
    public static void updateButtons() {
        synchronized (buttons) {
            // Does not rebuild anything; the next getAllButtons or getShowKeys call does.
            needReload = true;
        }
    }

    /**
     * One key of the bar: its label (a string resource, or the alias text of an alias key) and
     * what it sends.
     */
    public static class extraButton {
        /**
         * -1 for alias keys, which show their alias instead.
         */
        public final int resNameId;
        /** Summary string for the key's setting, -1 for none. */
        public final int helpId = -1;
        public final String pressCommand;
        /** Sends again and again while held. */
        final boolean repeat;
        /** Ctl, Alt and the push pin: they switch a state and send nothing of their own. */
        final boolean toggle;
        private final String alias;

        extraButton(int resNameId, String pressCommand, boolean repeat, boolean toggle) {
            this.resNameId = resNameId;
            this.pressCommand = pressCommand;
            this.repeat = repeat;
            this.toggle = toggle;
            this.alias = null;
        }

        /**
         * Alias keys never repeat or toggle and have no label resource.
         */
        extraButton(String alias, String pressCommand) {
            this.resNameId = -1;
            this.pressCommand = pressCommand;
            this.repeat = false;
            this.toggle = false;
            this.alias = alias;
        }

        /** @return the alias of an alias key, null for the fixed keys */
        public String getAlias() {
            return alias;
        }
    }

    /**
     * The alias keys: each alias sends its command. They are kept in their own preferences file,
     * alias to command.
     */
    public static class PreferencesAliasKeys {
        private static final String ALIAS_KEYS = "aliaskeys";

        private static SharedPreferences getPrefs(Context c) {
            return c.getSharedPreferences(ALIAS_KEYS, Context.MODE_PRIVATE);
        }

        /** The alias keys, sorted by alias. */
        public static Vector<extraButton> getButtons(Context c) {
            Vector<extraButton> ret = new Vector<extraButton>();
            // Copying into a TreeMap orders the entries by alias in String order; each value is
            // cast to String, as the setters store it.
            TreeMap<String, ?> all = new TreeMap<String, Object>(getPrefs(c).getAll());
            for (Map.Entry<String, ?> e : all.entrySet())
                ret.add(new extraButton(e.getKey(), (String) e.getValue()));
            return ret;
        }

        static void addAlias(Preferences ctx, String alias, String command) {
            // Putting an existing alias replaces its command, so adding and updating act alike;
            // commit writes before the button list is flagged.
            getPrefs(ctx).edit().putString(alias, command).commit();
            changed(ctx);
        }

        static void removeAlias(Preferences ctx, String alias) {
            getPrefs(ctx).edit().remove(alias).commit();
            changed(ctx);
        }

        static void updateAlias(Preferences ctx, String alias, String command) {
            getPrefs(ctx).edit().putString(alias, command).commit();
            changed(ctx);
        }

        /**
         * Marks the key bar for reload and refreshes the alias list in the Preferences screen.
         */
        private static void changed(Preferences ctx) {
            updateButtons();
            ctx.updateAliasKeys();
        }

        public static void addAliasDialog(final Preferences ctx) {
            LinearLayout layout = new LinearLayout(ctx);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alias = new EditText(ctx);
            alias.setHint(R.string.aliaskey_alias);
            layout.addView(alias);
            final EditText command = new EditText(ctx);
            command.setHint(R.string.aliaskey_command);
            layout.addView(command);
            final CheckBox addEOL = new CheckBox(ctx);
            addEOL.setText(R.string.aliaskey_addeol);
            // Checked by default, so a new alias sends its command followed by a newline unless
            // the box is cleared.
            addEOL.setChecked(true);
            layout.addView(addEOL);

            new AlertDialog.Builder(ctx).setTitle(R.string.aliaskey_new).setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // Stores the alias with the command text as typed.
                        @Override
                        public final void onClick(DialogInterface dialog, int i) {
                            PreferencesAliasKeys.addAlias(ctx,alias.getText().toString(),command.getText().toString()+(addEOL.isChecked()?"\n":""));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }

        public static void editAliasDialog(final Preferences ctx, final String alias) {
            final EditText command = new EditText(ctx);
            // Starts from the stored command, or empty if the alias is gone.
            command.setText(getPrefs(ctx).getString(alias, ""));
            // The edited command is stored as typed, with no newline added.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Cancel has no listener and only closes the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_NEUTRAL:
                            PreferencesAliasKeys.removeAlias(ctx, alias);
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            PreferencesAliasKeys.updateAlias(ctx, alias, command.getText().toString());
                            return;
                    }
                }
            };
            new AlertDialog.Builder(ctx).setTitle(alias).setView(command)
                    .setPositiveButton(R.string.ok, listener)
                    .setNeutralButton(R.string.aliaskey_remove, listener)
                    .setNegativeButton(R.string.cancel, null).show();
        }
    }
}
