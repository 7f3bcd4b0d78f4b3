/*
 * Three constants, NONE, HOT and NEW, with no fields or methods.
 */
package com.syneno.slideshow.enumm

enum class TEMPLATE_TAG { NONE, HOT, NEW }
