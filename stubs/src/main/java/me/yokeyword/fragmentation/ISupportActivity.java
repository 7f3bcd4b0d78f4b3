// Stands in for the Fragmentation library's ISupportActivity (the host of a fragment stack).
package me.yokeyword.fragmentation;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportActivity {
    SupportActivityDelegate getSupportDelegate();

    FragmentAnimator getFragmentAnimator();

    void post(Runnable runnable);

    /** Called when no screen consumed back: pops the stack, or finishes on its root. */
    void onBackPressedSupport();
}
