package os.tools.console;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import os.tools.manager.Preferences;

/**
 * Click handler for the add-alias dialog. It stores the alias with the command text as typed.
 */
final class consoleExtraButtons$PreferencesAliasKeys$1 implements DialogInterface.OnClickListener {
    final Preferences ctx;
    final EditText alias;
    final EditText command;
    final CheckBox addEOL;

    consoleExtraButtons$PreferencesAliasKeys$1(Preferences ctx,EditText alias,EditText command,CheckBox addEOL) {
        this.ctx=ctx;
        this.alias=alias;
        this.command=command;
        this.addEOL=addEOL;
     }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        // With addEOL checked a newline is appended, so the alias sends a line end after the
        // command.
        consoleExtraButtons$PreferencesAliasKeys.addAlias(this.ctx,this.alias.getText().toString(),this.command.getText().toString()+(this.addEOL.isChecked()?"\n":""));
    }
}
