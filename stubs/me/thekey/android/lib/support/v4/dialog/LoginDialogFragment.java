// Stand-in for TheKey sign-in library's login dialog, which can't be had here: it asks for a name and signs that user in through TheKeyImpl, with no server.
package me.thekey.android.lib.support.v4.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import me.thekey.android.lib.TheKeyImpl;
import me.thekey.android.lib.support.v4.fragment.FragmentBuilder;

public class LoginDialogFragment extends DialogFragment {

    public static FragmentBuilder<LoginDialogFragment> builder() {
        return new FragmentBuilder<>(LoginDialogFragment.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity().getApplicationContext();
        final EditText name = new EditText(getActivity());
        name.setId(android.R.id.edit);
        name.setSingleLine();
        name.setHint("Name");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Sign in")
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String username = name.getText().toString().trim();
                        // No password is asked and nothing is checked. Any non-blank name signs
                        // in, while a blank one just closes the dialog with nobody signed in.
                        if (!username.isEmpty()) {
                            TheKeyImpl.getInstance(context).login(username);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
