package com.netease.android.cloudgame.plugin.export.data

/** An image to show in the viewer, with its thumbnail's size and on-screen position. */
class ImageInfo {
    var url: String = ""
    var width = 0
    var height = 0
    var screenX = 0
    var screenY = 0
}
