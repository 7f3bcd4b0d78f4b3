// Stands in for the Fragmentation library's SupportFragmentDelegate: a screen's navigation and its
// enter / lazy-init / visibility callbacks, on androidx's FragmentManager.
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportFragmentDelegate {
    private final ISupportFragment mSupportF;
    private final Fragment mFragment;
    private FragmentActivity mActivity;
    private FragmentAnimator mAnimator;
    private Bundle mSavedState;
    private boolean mVisible, mLazyInitDone, mEntered;
    Bundle mNewBundle;
    private ISupportFragment mResultTarget;
    private int mRequestCode;
    private int mResultCode = ISupportFragment.RESULT_CANCELED;
    private Bundle mResultData;

    public SupportFragmentDelegate(ISupportFragment support) {
        if (!(support instanceof Fragment)) throw new RuntimeException("Must extend Fragment");
        mSupportF = support;
        mFragment = (Fragment) support;
    }

    public ExtraTransaction extraTransaction() {
        return new ExtraTransaction(this);
    }

    public void onAttach(Activity activity) {
        if (!(activity instanceof ISupportActivity)) {
            throw new RuntimeException(activity.getClass().getSimpleName() + " must impl ISupportActivity!");
        }
        mActivity = (FragmentActivity) activity;
    }

    public FragmentActivity getActivity() {
        return mActivity;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        mSavedState = savedInstanceState;
    }

    /** Screens change without animation here. */
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Always null, so no transition animates, unlike the library, which animates screens with
        // their FragmentAnimator.
        return null;
    }

    /** The view exists: the screen has entered, so onEnterAnimationEnd follows (once). */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The library calls onEnterAnimationEnd when the enter animation ends; here it is posted
        // once after the view exists, and skipped if the screen is no longer added by then.
        if (mEntered) return;
        mEntered = true;
        post(() -> {
            if (mFragment.isAdded()) mSupportF.onEnterAnimationEnd(savedInstanceState);
        });
    }

    /**
     * Saves nothing, unlike the library, which keeps the screen's hidden state and animator in
     * outState.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onResume() {
        if (!mFragment.isHidden() && mFragment.getUserVisibleHint() && parentVisible()) dispatchVisible(true);
    }

    public void onPause() {
        dispatchVisible(false);
    }

    public void onDestroyView() {
    }

    /** A screen started for a result hands it to its starter when it is popped. */
    public void onDestroy() {
        if (mResultTarget == null || !mFragment.isRemoving()) return;
        ISupportFragment target = mResultTarget;
        int requestCode = mRequestCode, resultCode = mResultCode;
        Bundle data = mResultData;
        mResultTarget = null;
        post(() -> {
            if (((Fragment) target).isAdded()) target.onFragmentResult(requestCode, resultCode, data);
        });
    }

    public void onHiddenChanged(boolean hidden) {
        if (hidden) dispatchVisible(false);
        else if (mFragment.isResumed() && mFragment.getUserVisibleHint() && parentVisible()) dispatchVisible(true);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (mFragment.isResumed() && !mFragment.isHidden() && parentVisible()) dispatchVisible(isVisibleToUser);
    }

    private boolean parentVisible() {
        Fragment parent = mFragment.getParentFragment();
        return !(parent instanceof ISupportFragment) || ((ISupportFragment) parent).isSupportVisible();
    }

    /** Visibility of this screen and of the shown screens in its child stacks; the first time, onLazyInitView. */
    void dispatchVisible(boolean visible) {
        if (mVisible == visible) return;
        mVisible = visible;
        if (visible) {
            if (!mLazyInitDone) {
                mLazyInitDone = true;
                mSupportF.onLazyInitView(mSavedState);
            }
            mSupportF.onSupportVisible();
        } else {
            mSupportF.onSupportInvisible();
        }
        if (!mFragment.isAdded()) return;
        for (Fragment child : mFragment.getChildFragmentManager().getFragments()) {
            if (child instanceof ISupportFragment && !child.isHidden() && child.getUserVisibleHint()
                    && (!visible || child.isResumed())) {
                ((ISupportFragment) child).getSupportDelegate().dispatchVisible(visible);
            }
        }
    }

    void resultTo(ISupportFragment target, int requestCode) {
        mResultTarget = target;
        mRequestCode = requestCode;
    }

    @Deprecated
    public void enqueueAction(Runnable runnable) {
        post(runnable);
    }

    public void post(Runnable runnable) {
        TransactionDelegate.post(runnable);
    }

    // The screen's own callbacks: the base versions do nothing.
    public void onEnterAnimationEnd(@Nullable Bundle savedInstanceState) {
    }

    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    public boolean isSupportVisible() {
        return mVisible;
    }

    public FragmentAnimator onCreateFragmentAnimator() {
        return mActivity instanceof ISupportActivity ? ((ISupportActivity) mActivity).getFragmentAnimator() : new FragmentAnimator();
    }

    public FragmentAnimator getFragmentAnimator() {
        if (mAnimator == null) mAnimator = mSupportF.onCreateFragmentAnimator();
        return mAnimator;
    }

    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        mAnimator = fragmentAnimator;
    }

    /** Back not consumed: the stack pops (or the activity finishes). */
    public boolean onBackPressedSupport() {
        return false;
    }

    public void setFragmentResult(int resultCode, Bundle bundle) {
        mResultCode = resultCode;
        mResultData = bundle;
    }

    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    public void onNewBundle(Bundle args) {
    }

    /** Delivered through onNewBundle when this screen is started onto an existing one (SINGLETOP/SINGLETASK). */
    public void putNewBundle(Bundle newBundle) {
        mNewBundle = newBundle;
    }

    public void hideSoftInput() {
        SupportHelper.hideSoftInput(mFragment.getView());
    }

    public void showSoftInput(View view) {
        SupportHelper.showSoftInput(view);
    }

    // Navigation: a screen's own stack is its parent FragmentManager, in the container it sits in.
    private FragmentManager fm() {
        return mFragment.getParentFragmentManager();
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        loadRootFragment(containerId, toFragment, false, true);
    }

    /**
     * allowAnimation is ignored here; in the library it decides whether the root screen animates
     * in.
     */
    public void loadRootFragment(int containerId, ISupportFragment toFragment, boolean addToBack, boolean allowAnimation) {
        TransactionDelegate.loadRoot(mFragment.getChildFragmentManager(), containerId, toFragment, addToBack);
    }

    public void start(ISupportFragment toFragment) {
        start(toFragment, ISupportFragment.STANDARD);
    }

    public void start(ISupportFragment toFragment, @ISupportFragment.LaunchMode int launchMode) {
        startInternal(toFragment, -1, launchMode, true);
    }

    public void startForResult(ISupportFragment toFragment, int requestCode) {
        startInternal(toFragment, requestCode, ISupportFragment.STANDARD, true);
    }

    void startInternal(ISupportFragment toFragment, int requestCode, int launchMode, boolean hideTop) {
        TransactionDelegate.start(fm(), mFragment.getId(), mFragment, toFragment, requestCode, launchMode, hideTop);
    }

    public void startWithPop(ISupportFragment toFragment) {
        TransactionDelegate.startWithPopTo(fm(), mFragment.getId(), mFragment, true, toFragment);
    }

    public void startWithPopTo(ISupportFragment toFragment, Class<?> targetFragmentClass, boolean includeTargetFragment) {
        TransactionDelegate.executePending(fm());
        Fragment target = TransactionDelegate.findLast(fm(), targetFragmentClass);
        if (target != null) TransactionDelegate.startWithPopTo(fm(), mFragment.getId(), target, includeTargetFragment, toFragment);
    }

    public void replaceFragment(ISupportFragment toFragment, boolean addToBack) {
        TransactionDelegate.replace(fm(), mFragment.getId(), mFragment, toFragment, addToBack);
    }

    public void pop() {
        TransactionDelegate.pop(fm());
    }

    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        TransactionDelegate.popTo(fm(), targetFragmentClass, includeTargetFragment);
    }
}
