// Stands in for the Fragmentation library's ExtraTransaction: start variants of one screen.
package me.yokeyword.fragmentation;

public class ExtraTransaction {
    private final SupportFragmentDelegate mDelegate;

    ExtraTransaction(SupportFragmentDelegate delegate) {
        mDelegate = delegate;
    }

    public void start(ISupportFragment toFragment) {
        mDelegate.start(toFragment);
    }

    /** Starts toFragment over this screen but leaves the screen below shown. */
    public void startDontHideSelf(ISupportFragment toFragment) {
        mDelegate.startInternal(toFragment, -1, ISupportFragment.STANDARD, false);
    }

    public void startForResult(ISupportFragment toFragment, int requestCode) {
        mDelegate.startForResult(toFragment, requestCode);
    }

    public void startWithPop(ISupportFragment toFragment) {
        mDelegate.startWithPop(toFragment);
    }
}
