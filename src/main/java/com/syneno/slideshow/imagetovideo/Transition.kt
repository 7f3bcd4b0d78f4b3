package com.syneno.slideshow.imagetovideo

/** Kind of a transition between two slides. */
enum class Transition { NONE, IMAGE, DRAW, RANDOM_DRAW, RANDOM_JSON }
