package com.bytedance.ttgame.module.webview.gallery.widget

/**
 * The gallery when web pages run in the main process.
 */
class MainGalleryViewPagerActivity : GalleryViewPagerActivity()
