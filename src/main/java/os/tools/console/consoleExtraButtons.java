package os.tools.console;

import android.content.Context;

import java.util.Vector;

import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

/**
 * Static cache of the extra key bar. It is rebuilt from preferences on first use after
 * updateButtons.
 */
public class consoleExtraButtons {
    private static boolean showExtraKeys = true;
    private static boolean needReload = true;//always reload on start
    /**
     * Each entry pairs a label resource with the text it sends; ctl and alt send none of their
     * own. getExtraButtons returns this table whatever the preferences say.
     */
    private static consoleExtraButtons$extraButton staticButtons[] = new consoleExtraButtons$extraButton[]{
            new consoleExtraButtons$extraButton(R.string.key_ctl,null,false,true) ,
            new consoleExtraButtons$extraButton(R.string.key_alt,null,false,true) ,
            new consoleExtraButtons$extraButton(R.string.zt_key_arrowL,"\033[D",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_arrowU,"\033[A",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_arrowD,"\033[B",true,false) ,
            new consoleExtraButtons$extraButton(R.string.zt_key_arrowR,"\033[C",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_tab,"\t",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_esc,"\033",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_sup,"\033[3~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_del,"\177",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_home,"\033[1~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_end,"\033[4~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_pgplus,"\033[5~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_pgminus,"\033[6~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_ins,"\033[2~",true,false) ,
            //F1 - F12
            new consoleExtraButtons$extraButton(R.string.key_f1,"\033[OP",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f2,"\033[OQ",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f3,"\033[OR",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f4,"\033[OS",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f5,"\033[15~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f6,"\033[17~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f7,"\033[18~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f8,"\033[19~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f9,"\033[20~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f10,"\033[21~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f11,"\033[23~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_f12,"\033[24~",true,false) ,
            new consoleExtraButtons$extraButton(R.string.key_sys,"\033[32~",false,false) ,
            new consoleExtraButtons$extraButton(R.string.key_pause,"\033[34~",false,false)
    };

    /**
     * Returned to callers as is, so a later reload clears and refills the same vector they hold.
     */
    private static Vector buttons= new Vector();

    public static Vector getAllButtons(Context c) {
        if(needReload)
            reloadButtons(c);
        return buttons;
    }
    public static consoleExtraButtons$extraButton[] getExtraButtons(Context c) {
        return staticButtons;
    }
    private static void reloadButtons(Context c) {
        synchronized (buttons) {
            buttons.clear();
            // When enabled, the push pin always comes first.
            if(Preferences.getShowPushPin(c)) {
                // push pin button, kept in the same list as the extra keys
                buttons.add(new consoleExtraButtons$extraButton(R.string.pushpin, null, false, true));
            }
            if(Preferences.getShowExtraKeys(c)) {
                for(int i=0;i<staticButtons.length;i++) {
                    // Each key's visibility preference is looked up by its label text, so changing
                    // a label string changes which setting is read.
                    if(Preferences.getShowKey(c, c.getString(staticButtons[i].resNameId)))
                        buttons.add(staticButtons[i]);
                }
            }
            // Alias keys are added only once scriptManagerActivity reports it is initialised.
            if(scriptManagerActivity.isInited(c) && Preferences.getShowAliasKeys(c)) {
                Vector sAliasButtons=consoleExtraButtons$PreferencesAliasKeys.getButtons(c);
                for(consoleExtraButtons$extraButton eb:(Vector<consoleExtraButtons$extraButton>)sAliasButtons) {
                    buttons.add(eb);
                }
            }
            //remove the push pin if it is the only thing there
            if(Preferences.getShowPushPin(c)) {
                // With the pin enabled, a size of 1 means no other key was added.
                if(buttons.size() == 1)
                    buttons.clear();
            }
            // The bar is shown only when at least one button remains.
            showExtraKeys=buttons.size()>0;
            needReload=false;
        }
    }
    public static boolean getShowKeys(Context c) {
        if(needReload)
            reloadButtons(c);
        return showExtraKeys;
    }
    /**
     * Only marks the cache stale; the next getAllButtons or getShowKeys call rebuilds it.
     */
    public static void updateButtons() {
        synchronized (buttons) {
            needReload = true;
        }
    }


}
