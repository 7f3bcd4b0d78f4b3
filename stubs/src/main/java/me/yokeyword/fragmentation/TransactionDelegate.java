// Stands in for the Fragmentation library's transactions: one screen stack per FragmentManager, on androidx.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/** Each started screen is added over the top one (which is hidden) with one back-stack entry; the root has none. */
final class TransactionDelegate {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private TransactionDelegate() {
    }

    static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }

    /** Brings pending commits in, unless the manager is already executing (then its current state is used). */
    static void executePending(FragmentManager fm) {
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException ignored) {
        }
    }

    static List<Fragment> stack(FragmentManager fm) {
        List<Fragment> list = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ISupportFragment && !f.isRemoving()) list.add(f);
        }
        return list;
    }

    static ISupportFragment top(FragmentManager fm) {
        List<Fragment> s = stack(fm);
        return s.isEmpty() ? null : (ISupportFragment) s.get(s.size() - 1);
    }

    /** The top screen that is shown (not hidden, and the current page of a pager). */
    static ISupportFragment activeTop(FragmentManager fm) {
        List<Fragment> s = stack(fm);
        for (int i = s.size() - 1; i >= 0; i--) {
            Fragment f = s.get(i);
            if (!f.isHidden() && f.getUserVisibleHint()) return (ISupportFragment) f;
        }
        return null;
    }

    static String tag(Object fragment) {
        return fragment.getClass().getName();
    }

    static void loadRoot(FragmentManager fm, int containerId, ISupportFragment to, boolean addToBack) {
        FragmentTransaction ft = fm.beginTransaction().add(containerId, (Fragment) to, tag(to));
        if (addToBack) ft.addToBackStack(tag(to));
        ft.commitAllowingStateLoss();
    }

    static void start(FragmentManager fm, int containerId, Fragment from, ISupportFragment to,
                      int requestCode, int launchMode, boolean hideTop) {
        executePending(fm);
        Fragment toF = (Fragment) to;
        Fragment top = (Fragment) top(fm);
        Fragment existing = null;
        if (toF.isAdded()) {
            existing = toF;
        } else if (launchMode == ISupportFragment.SINGLETOP) {
            existing = top != null && top.getClass() == toF.getClass() ? top : null;
        } else if (launchMode != ISupportFragment.STANDARD) {
            existing = (Fragment) SupportHelper.findFragment(fm, to.getClass());
        }
        if (existing != null) {
            if (existing != top) popTo(fm, existing, false);
            Bundle bundle = to.getSupportDelegate().mNewBundle != null ? to.getSupportDelegate().mNewBundle : toF.getArguments();
            ISupportFragment target = (ISupportFragment) existing;
            if (bundle != null && existing != toF) post(() -> target.onNewBundle(bundle));
            return;
        }
        if (requestCode >= 0 && from instanceof ISupportFragment) {
            to.getSupportDelegate().resultTo((ISupportFragment) from, requestCode);
        }
        FragmentTransaction ft = fm.beginTransaction().add(containerId, toF, tag(toF));
        if (hideTop && top != null) ft.hide(top);
        ft.addToBackStack(tag(toF)).commitAllowingStateLoss();
    }

    static void pop(FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
    }

    static void popTo(FragmentManager fm, Class<?> targetClass, boolean include) {
        executePending(fm);
        Fragment target = findLast(fm, targetClass);
        if (target != null) popTo(fm, target, include);
    }

    static Fragment findLast(FragmentManager fm, Class<?> cls) {
        Fragment found = null;
        for (Fragment f : stack(fm)) {
            if (f.getClass().getName().equals(cls.getName())) found = f;
        }
        return found;
    }

    /** Pops every screen above target (and target itself if include); a root without an entry is removed. */
    static void popTo(FragmentManager fm, Fragment target, boolean include) {
        List<Fragment> s = stack(fm);
        int index = s.indexOf(target);
        if (index < 0) return;
        int above = s.size() - 1 - index;
        int entries = fm.getBackStackEntryCount();
        int n = Math.min(entries, above + (include ? 1 : 0));
        if (n > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(entries - n).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (include && above >= entries) fm.beginTransaction().remove(target).commitAllowingStateLoss();
    }

    /** Pops down to target (including it if include), then starts to over what is left. */
    static void startWithPopTo(FragmentManager fm, int containerId, Fragment target, boolean include, ISupportFragment to) {
        executePending(fm);
        List<Fragment> s = stack(fm);
        if (!s.contains(target)) return;
        int below = s.indexOf(target) - (include ? 1 : 0);
        popTo(fm, target, include);
        FragmentTransaction ft = fm.beginTransaction().add(containerId, (Fragment) to, tag(to));
        if (below >= 0) ft.hide(s.get(below)).addToBackStack(tag(to));
        ft.commitAllowingStateLoss();
    }

    static void replace(FragmentManager fm, int containerId, Fragment from, ISupportFragment to, boolean addToBack) {
        FragmentTransaction ft = fm.beginTransaction().remove(from).add(containerId, (Fragment) to, tag(to));
        if (addToBack) ft.addToBackStack(tag(to));
        ft.commitAllowingStateLoss();
    }

    /**
     * Offers back to the shown top screen of fm, its own child stack first. A child stack that
     * nobody consumed pops itself; at the activity level the caller decides.
     */
    static boolean dispatchBack(FragmentManager fm, boolean child) {
        ISupportFragment top = activeTop(fm);
        if (top == null) return false;
        Fragment f = (Fragment) top;
        if (f.isAdded() && dispatchBack(f.getChildFragmentManager(), true)) return true;
        if (top.onBackPressedSupport()) return true;
        if (child && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }
}
