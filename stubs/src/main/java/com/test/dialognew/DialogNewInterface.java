// Stand-in for com.test.dialognew (not served): what the rate dialog reports.
package com.test.dialognew;

public interface DialogNewInterface {
    void onRate();

    void onFB();

    void onCancel();
}
