/*
 * Shows the last step of making a story and reports through its result code whether sharing still
 * has to be queued. At creation it reads the ShareInfo extra and checks connectivity once, and
 * these pick the button's label and action: no sharing, or sharing while online, returns
 * RESULT_DONT_QUEUE, while sharing offline returns RESULT_QUEUE.
 */
package org.elretia.kololibrary.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;

import org.elretia.kololibrary.GlobalResources;
import org.elretia.kololibrary.R;

public class MakeStoryFinishActivity extends AppCompatActivity {

    /**
     * Key for the ShareInfo parcelable; it is read from the starting intent and comes back
     * unchanged in the result intent.
     */
    public static final String EXTRA_SHARE_INFO = "share_info";

    public static final int RESULT_QUEUE = 10;
    public static final int RESULT_DONT_QUEUE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.make_story_finish);

        final ShareInfo shareInfo = getIntent().getParcelableExtra(EXTRA_SHARE_INFO);

        // check for connectivity
        boolean deviceOnline = GlobalResources.checkForNetworkConnectivity(this);
        Button button = (Button) findViewById(R.id.make_story_finish_next);
        if (!(shareInfo.getShareToFacebook() || shareInfo.getShareToWhatsApp())) {
            // if not sharing, finish without queueing the sharing
            button.setText(R.string.ok);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish(false);
                }
            });
        } else {
            // Connectivity is sampled once in onCreate, so going online or offline while the
            // screen is open does not change the button.
            if (deviceOnline) {
                // if sharing and online, go to share page
                button.setText(R.string.next);
                // Sharing is handed straight to ShareStoriesActivity as a one-item list, so the
                // result reports no queueing.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // pack the share info to be read by share activity
                        Intent shareDialog = new Intent(MakeStoryFinishActivity.this, ShareStoriesActivity.class).putParcelableArrayListExtra(
                                "share_infos",
                                new ArrayList<>(Collections.singleton(shareInfo)));
                        // show the dialog
                        startActivity(shareDialog);
                        // finish this activity
                        finish(false);
                    }
                });
            } else {
                // if sharing, but not online, go to queue
                button.setText(R.string.ok);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish(true);
                    }
                });
            }
        }
    }

    private void finish(boolean queue) {

        // Copying every extra of the starting intent returns the same ShareInfo under
        // EXTRA_SHARE_INFO, which the caller reads on RESULT_QUEUE.
        Intent result = new Intent();
        result.putExtras(getIntent());

        setResult(queue ? RESULT_QUEUE : RESULT_DONT_QUEUE, result);

        finish();
    }

}
