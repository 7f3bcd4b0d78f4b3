// Stands in for the Fragmentation library's SupportHelper: look-ups in a fragment stack, soft keyboard.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;

public class SupportHelper {
    private SupportHelper() {
    }

    /** The last added screen of exactly this class in fm, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends ISupportFragment> T findFragment(FragmentManager fm, Class<T> fragmentClass) {
        return (T) TransactionDelegate.findLast(fm, fragmentClass);
    }

    public static ISupportFragment getTopFragment(FragmentManager fm) {
        return TransactionDelegate.top(fm);
    }

    public static void showSoftInput(View view) {
        if (view == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
