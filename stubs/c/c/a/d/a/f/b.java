// Stand-in for Play in-app review: receives the end of the review flow from PlayCoreDialogWrapperActivity and
// completes its task.
package c.c.a.d.a.f;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import c.c.a.d.a.h.n;

public class b extends ResultReceiver {
    public final n<?> source;

    public b(Handler handler, n<?> source) {
        super(handler);
        this.source = source;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        source.a.a(null);
    }
}
