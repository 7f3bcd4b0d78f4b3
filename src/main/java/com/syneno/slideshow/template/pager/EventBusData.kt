package com.syneno.slideshow.template.pager

import com.syneno.slideshow.models.template.CategoryTemplate

/** A tap on the template at [postion] of a category's list. */
class EventBusData(val model: CategoryTemplate, val postion: Int)
