package com.syneno.slideshow.fragment.home

import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.fragment.MySupportFragment

/** Gives the home screen; HomeFragment is the app's one home layout, whatever REMOTE_CONFIG_HOME says. */
object HomeFragmentManage {
    val homeFragment: MySupportFragment
        get() = HomeFragment()

    fun getClassTypeHome(): Class<*> = HomeFragment::class.java
}

/** Back on a screen that a link opened (AppConst.isPopToHome) goes home; otherwise it pops. */
fun MySupportFragment.popOrGoHome() {
    if (AppConst.isPopToHome) start(HomeFragmentManage.homeFragment) else pop()
}
