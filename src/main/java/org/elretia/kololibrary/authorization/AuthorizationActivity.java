/*
 * Receives a VIEW intent that points at an authorization file, downloads the file off the main
 * thread, and turns it into a stored authorization. The activity has no screen of its own.
 * onCreate either starts ImportAuthorization or finishes straight away. The task's background step
 * fetches the text, and its UI-thread step parses it, saves it through DBContent and moves on to
 * KoloMainActivity. Any failure shows a toast and finishes.
 */
package org.elretia.kololibrary.authorization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import org.elretia.kololibrary.DBContent;
import org.elretia.kololibrary.GlobalResources;
import org.elretia.kololibrary.KoloMainActivity;

public class AuthorizationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a VIEW action that carries a data URI starts an import. Any other launch skips the
        // task and finishes at once, so nothing is downloaded or saved.
        if (getIntent().getAction() != null && getIntent().getAction().matches(Intent.ACTION_VIEW)) {
            if (getIntent().getData() != null) {
                new ImportAuthorization(this).execute(getIntent().getData());
                // Return here so finish() below does not end the activity while the task is still
                // running; the task finishes it when it is done.
                return;
            }
        }
        finish();
    }

    private void mainAndFinish() {
        Intent intent = new Intent(this, KoloMainActivity.class);
        // CLEAR_TOP reuses a main activity already in the task and removes the activities above
        // it, so Back does not return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    class ImportAuthorization extends AsyncTask<Uri, Void, String> {

        Context context;

        ImportAuthorization(Context context) {
            this.context = context;
        }

        /**
         * Runs on a background thread. Any exception from the download is logged and turned into
         * the empty string, so onPostExecute has a single failure case to test.
         */
        @Override
        protected String doInBackground(Uri... params) {
            // Download the authorization file; an empty result means failure.
            String json = "";
            try {
                Uri uri = params[0];

                json = GlobalResources.downloadFile(context, uri);

            } catch (Exception e) {

                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);

            try {
                if (s != null && !s.isEmpty()) {
                    try {
                        KoloAuthorization authorization = KoloAuthorization.fromJson(s);
                        DBContent.getInstance().saveAuthorization(AuthorizationActivity.this, authorization);
                        mainAndFinish();
                    } catch (JsonSyntaxException e) {
                        Toast.makeText(context,"Couldn't read the authorization file.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toast.makeText(context,"Couldn't read the authorization file.", Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (Exception e) {
                Toast.makeText(context,"Couldn't read the authorization file.", Toast.LENGTH_LONG).show();

                e.printStackTrace();
                finish();
            }
        }
    }
}
