/*
 * Hosts a stack of ISupportFragment screens by forwarding every stack and back-press call to one
 * SupportActivityDelegate built from this activity. The delegate is created as a field
 * initializer, so it exists before any lifecycle method runs. The system back key (onBackPressed)
 * and the stack's own back handling (onBackPressedSupport) both go through it. Starting, popping
 * and lookup calls all act on the stack the root was loaded into.
 */
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/** Host of the screen stack: back goes to the top screen first, then pops, then finishes. */
public class MySupportActivity extends AppCompatActivity implements ISupportActivity {
    /**
     * Built once per activity, and getSupportDelegate returns this same object, so any state it
     * keeps lives as long as the activity.
     */
    final SupportActivityDelegate mDelegate = new SupportActivityDelegate(this);

    @Override
    public SupportActivityDelegate getSupportDelegate() {
        return mDelegate;
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key to the delegate instead of AppCompatActivity's default, so the
        // top screen is asked before anything is popped or the activity finishes.
        mDelegate.onBackPressed();
    }

    @Override
    public void onBackPressedSupport() {
        mDelegate.onBackPressedSupport();
    }

    @Override
    public FragmentAnimator getFragmentAnimator() {
        return mDelegate.getFragmentAnimator();
    }

    @Override
    public void post(Runnable runnable) {
        mDelegate.post(runnable);
    }

    /**
     * Call this before start, pop or getTopFragment, which have no stack until it runs.
     * containerId is the view the root screen is placed in.
     */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        mDelegate.loadRootFragment(containerId, toFragment);
    }

    public void start(ISupportFragment toFragment) {
        mDelegate.start(toFragment);
    }

    public void pop() {
        mDelegate.pop();
    }

    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        mDelegate.popTo(targetFragmentClass, includeTargetFragment);
    }

    public ISupportFragment getTopFragment() {
        return mDelegate.getTopFragment();
    }

    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return mDelegate.findFragment(fragmentClass);
    }
}
