/*
 * A callback that receives the finished video's path, which may be null.
 */
package com.syneno.slideshow.imagetovideo

interface OnFinishEncoderListener {
    fun onFinishEncoder(videoPath: String?)
}
