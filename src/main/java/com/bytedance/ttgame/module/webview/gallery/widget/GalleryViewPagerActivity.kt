/*
 * Builds a ViewPager in code whose adapter creates one ImageView per Uri when a page is
 * instantiated and removes it when the page is destroyed. A missing data extra gives an empty
 * pager.
 */
package com.bytedance.ttgame.module.webview.gallery.widget

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Pages through the images of the "data" extra, starting at the "index" extra.
 */
open class GalleryViewPagerActivity : AppCompatActivity() {
    lateinit var viewPager: ViewPager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val images: List<Uri> = intent.getParcelableArrayListExtra("data") ?: emptyList()
        viewPager = ViewPager(this)
        // A generated id lets the ViewPager save and restore its state.
        viewPager.id = View.generateViewId()
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size
            // The pages are the ImageViews themselves, so identity matches a view to its item.
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                ImageView(container.context).also {
                    it.setImageURI(images[position])
                    container.addView(it)
                }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
        // Set after the adapter so the index takes effect; ViewPager clamps an index past the end,
        // so 5 with 3 images shows the last image.
        viewPager.currentItem = intent.getIntExtra("index", 0)
        setContentView(viewPager)
    }
}
