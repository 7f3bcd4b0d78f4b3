/*
 * An activity base whose init sets up BlurKit and FileDownloader with this activity as context;
 * doneAllSetupIAP is overridable and here only sets a private flag.
 */
package com.syneno.slideshow.activity

import com.liulishuo.filedownloader.FileDownloader
import com.syneno.slideshow.java.Lo

import io.alterac.blurkit.BlurKit

import me.yokeyword.fragmentation.MySupportActivity

open class MainActivityEx : MySupportActivity() {
    private var isDone = false

    fun init() {
        BlurKit.init(this)
        Lo.setDEBUG(true)
        FileDownloader.setup(this)
    }

    open fun doneAllSetupIAP() {
        isDone = true
    }
}
