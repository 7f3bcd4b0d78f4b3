// Stands in for the Fragmentation library's SupportActivityDelegate: the activity's screen stack and back dispatch.
package me.yokeyword.fragmentation;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivityDelegate {
    private final ISupportActivity mSupport;
    private final FragmentActivity mActivity;
    private FragmentAnimator mAnimator = new FragmentAnimator();

    public SupportActivityDelegate(ISupportActivity support) {
        if (!(support instanceof FragmentActivity)) throw new RuntimeException("Must extend FragmentActivity");
        mSupport = support;
        mActivity = (FragmentActivity) support;
    }

    private FragmentManager fm() {
        return mActivity.getSupportFragmentManager();
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        TransactionDelegate.loadRoot(fm(), containerId, toFragment, false);
    }

    public ISupportFragment getTopFragment() {
        return TransactionDelegate.top(fm());
    }

    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return SupportHelper.findFragment(fm(), fragmentClass);
    }

    public void start(ISupportFragment toFragment) {
        ISupportFragment top = getTopFragment();
        if (top != null) top.getSupportDelegate().start(toFragment);
    }

    public void pop() {
        TransactionDelegate.pop(fm());
    }

    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        TransactionDelegate.popTo(fm(), targetFragmentClass, includeTargetFragment);
    }

    /** The shown top screen (its child stacks first) gets back; if nobody consumes it, onBackPressedSupport. */
    public void onBackPressed() {
        if (!TransactionDelegate.dispatchBack(fm(), false)) mSupport.onBackPressedSupport();
    }

    public void onBackPressedSupport() {
        // Counts from zero because this stub's root has no back-stack entry; the library adds the
        // root as an entry and pops only while more than one entry remains.
        if (fm().getBackStackEntryCount() > 0) pop();
        else ActivityCompat.finishAfterTransition(mActivity);
    }

    public FragmentAnimator getFragmentAnimator() {
        return mAnimator;
    }

    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        mAnimator = fragmentAnimator;
    }

    public void post(Runnable runnable) {
        TransactionDelegate.post(runnable);
    }
}
