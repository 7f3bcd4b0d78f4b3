// Stand-in for com.test.dialognew (not served): the steps inside the rate dialog.
package com.test.dialognew;

public interface RateCallback {
    void onClickStar(int star);

    void onFBChoose(String reason);

    void onFBShow();
}
