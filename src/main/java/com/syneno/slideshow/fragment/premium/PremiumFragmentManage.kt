/*
 * Chooses which premium screen to build from the in-app-purchase type held in
 * AppConst.REMOTE_CONFIG_TYPE_IAP. Each getPremiumFragment overload maps the seven enum values to
 * seven fragment classes and forwards its own arguments to the matching constructor, so every
 * class must offer the same four constructor shapes. The config value is read on every call, so
 * changing it affects the next fragment built, not ones already created.
 */
package com.syneno.slideshow.fragment.premium

import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.fragment.MySupportFragment

object PremiumFragmentManage {
    /**
     * This is a getter, not a stored value, so each read builds a new fragment. JvmName lets Java
     * callers reach it as premiumFragment().
     */
    val premiumFragment: MySupportFragment @JvmName("premiumFragment") get() = getPremiumFragment()

    fun getPremiumFragment(): MySupportFragment {
        // The when is an expression with no else, so it must cover every RemoteConfigEnum value.
        // Adding a value will not compile until a branch is added here and in each overload below.
        // Example: TYPE_2 yields a new PremiumFragmentRemote2.
        return when (AppConst.REMOTE_CONFIG_TYPE_IAP) {
            RemoteConfigEnum.TYPE_0 -> PremiumFragment()
            RemoteConfigEnum.TYPE_1 -> PremiumFragmentRemote()
            RemoteConfigEnum.TYPE_2 -> PremiumFragmentRemote2()
            RemoteConfigEnum.TYPE_3 -> PremiumChristmasOpt1Fragment()
            RemoteConfigEnum.TYPE_4 -> PremiumChristmasOpt2Fragment()
            RemoteConfigEnum.TYPE_5 -> PremiumNewYearOp1Fragment()
            RemoteConfigEnum.TYPE_6 -> PremiumNewYearOpt2Fragment()
        }
    }

    fun getPremiumFragment(name: String, param: String): MySupportFragment {
        return when (AppConst.REMOTE_CONFIG_TYPE_IAP) {
            RemoteConfigEnum.TYPE_0 -> PremiumFragment(name, param)
            RemoteConfigEnum.TYPE_1 -> PremiumFragmentRemote(name, param)
            RemoteConfigEnum.TYPE_2 -> PremiumFragmentRemote2(name, param)
            RemoteConfigEnum.TYPE_3 -> PremiumChristmasOpt1Fragment(name, param)
            RemoteConfigEnum.TYPE_4 -> PremiumChristmasOpt2Fragment(name, param)
            RemoteConfigEnum.TYPE_5 -> PremiumNewYearOp1Fragment(name, param)
            RemoteConfigEnum.TYPE_6 -> PremiumNewYearOpt2Fragment(name, param)
        }
    }

    /**
     * isFromEdit and premiumInterface are passed straight through, and every variant takes the
     * interface type nested in PremiumFragment.
     */
    fun getPremiumFragment(
        isFromEdit: Boolean,
        premiumInterface: PremiumFragment.PremiumInterface
    ): MySupportFragment {
        return when (AppConst.REMOTE_CONFIG_TYPE_IAP) {
            RemoteConfigEnum.TYPE_0 -> PremiumFragment(isFromEdit, premiumInterface)
            RemoteConfigEnum.TYPE_1 -> PremiumFragmentRemote(isFromEdit, premiumInterface)
            RemoteConfigEnum.TYPE_2 -> PremiumFragmentRemote2(isFromEdit, premiumInterface)
            RemoteConfigEnum.TYPE_3 -> PremiumChristmasOpt1Fragment(isFromEdit, premiumInterface)
            RemoteConfigEnum.TYPE_4 -> PremiumChristmasOpt2Fragment(isFromEdit, premiumInterface)
            RemoteConfigEnum.TYPE_5 -> PremiumNewYearOp1Fragment(isFromEdit, premiumInterface)
            RemoteConfigEnum.TYPE_6 -> PremiumNewYearOpt2Fragment(isFromEdit, premiumInterface)
        }
    }

    fun getPremiumFragment(
        name: String,
        param: String,
        premiumInterface: PremiumFragment.PremiumInterface
    ): MySupportFragment {
        return when (AppConst.REMOTE_CONFIG_TYPE_IAP) {
            RemoteConfigEnum.TYPE_0 -> PremiumFragment(name, param, premiumInterface)
            RemoteConfigEnum.TYPE_1 -> PremiumFragmentRemote(name, param, premiumInterface)
            RemoteConfigEnum.TYPE_2 -> PremiumFragmentRemote2(name, param, premiumInterface)
            RemoteConfigEnum.TYPE_3 -> PremiumChristmasOpt1Fragment(name, param, premiumInterface)
            RemoteConfigEnum.TYPE_4 -> PremiumChristmasOpt2Fragment(name, param, premiumInterface)
            RemoteConfigEnum.TYPE_5 -> PremiumNewYearOp1Fragment(name, param, premiumInterface)
            RemoteConfigEnum.TYPE_6 -> PremiumNewYearOpt2Fragment(name, param, premiumInterface)
        }
    }

    /**
     * Every branch yields PremiumFragment's class, so the result is the same for all seven config
     * values, whichever class the builders above return.
     */
    fun getClassTypePremium(): Class<*> {
        return when (AppConst.REMOTE_CONFIG_TYPE_IAP) {
            RemoteConfigEnum.TYPE_0 -> PremiumFragment::class.java
            RemoteConfigEnum.TYPE_1 -> PremiumFragment::class.java
            RemoteConfigEnum.TYPE_2 -> PremiumFragment::class.java
            RemoteConfigEnum.TYPE_3 -> PremiumFragment::class.java
            RemoteConfigEnum.TYPE_4 -> PremiumFragment::class.java
            RemoteConfigEnum.TYPE_5 -> PremiumFragment::class.java
            RemoteConfigEnum.TYPE_6 -> PremiumFragment::class.java
        }
    }
}
