// Stand-in for com.test.dialognew (not served): what the feedback dialog reports.
package com.test.dialognew;

public interface FeedbackCallback {
    void onFeedback(int position);

    void onCancel();
}
