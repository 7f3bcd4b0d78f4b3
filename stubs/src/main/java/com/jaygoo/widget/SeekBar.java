// Stand-in for com.jaygoo.widget.SeekBar: the thumb of a RangeSeekBar; only its progress is read.
package com.jaygoo.widget;

public class SeekBar {
    float progress;

    public float getProgress() {
        return progress;
    }
}
