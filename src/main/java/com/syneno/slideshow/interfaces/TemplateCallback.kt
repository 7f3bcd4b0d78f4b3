package com.syneno.slideshow.interfaces

/** Handed to the template editor by whoever opens it. */
interface TemplateCallback
