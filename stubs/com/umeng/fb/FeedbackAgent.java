// Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent): there is no feedback screen,
// so opening it is logged (tag FeedbackAgent).
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    public void startFeedbackActivity() {
        Log.d("FeedbackAgent", "startFeedbackActivity for " + mContext.getPackageName());
    }
}
