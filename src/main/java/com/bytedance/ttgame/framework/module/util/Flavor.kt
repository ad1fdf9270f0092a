package com.bytedance.ttgame.framework.module.util

/** This build is the international flavor (its log and account hosts are outside China). */
fun isCnFlavor(): Boolean = false
