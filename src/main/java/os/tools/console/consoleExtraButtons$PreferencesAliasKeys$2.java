package os.tools.console;

import android.content.DialogInterface;
import android.widget.EditText;

import os.tools.manager.Preferences;

/**
 * Button handler for an existing alias's dialog. The edited command is stored as typed, with no
 * newline added.
 */
final class consoleExtraButtons$PreferencesAliasKeys$2 implements DialogInterface.OnClickListener {
    final Preferences ctx;
    final String alias;
    final EditText command;

    consoleExtraButtons$PreferencesAliasKeys$2(Preferences ctx,String alias,EditText command) {
        this.ctx=ctx;
        this.alias=alias;
        this.command=command;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // -3 is DialogInterface.BUTTON_NEUTRAL and -1 is BUTTON_POSITIVE; any other button,
            // such as negative, does nothing.
            case -3:
                consoleExtraButtons$PreferencesAliasKeys.removeAlias(this.ctx, this.alias);
                return;
            case -1:
                consoleExtraButtons$PreferencesAliasKeys.updateAlias(this.ctx, this.alias, this.command.getText().toString());
                return;
        }
    }
}
