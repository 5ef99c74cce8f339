// Stand-in for Play in-app review: the activity the review flow runs in. With no Play Store review screen here, the
// flow ends at once and its result receiver is told so.
package com.google.android.play.core.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

public class PlayCoreDialogWrapperActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultReceiver resultReceiver = getIntent().getParcelableExtra("result_receiver");
        if (resultReceiver != null) {
            resultReceiver.send(1, new Bundle());
        }
        finish();
    }
}
