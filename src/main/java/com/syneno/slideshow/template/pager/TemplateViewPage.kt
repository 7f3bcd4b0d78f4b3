/*
 * Supplies ViewPager2 with one TemplatePageFragment per category, in list order. The page count
 * always follows the list's current size.
 */
package com.syneno.slideshow.template.pager

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.syneno.slideshow.models.template.CategoryTemplate

/** One page of templates per category. */
class TemplateViewPage(private val categories: MutableList<CategoryTemplate>, fragment: Fragment) :
    FragmentStateAdapter(fragment) {
    override fun getItemCount() = categories.size

    override fun createFragment(position: Int): Fragment = TemplatePageFragment(categories[position])
}
