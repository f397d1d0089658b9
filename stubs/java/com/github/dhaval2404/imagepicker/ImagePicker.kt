// Stand-in for ImagePicker (com.github.dhaval2404.imagepicker): start() opens the platform's image picker (ACTION_GET_CONTENT, image/*) for a result with REQUEST_CODE.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent

class ImagePicker {
    companion object {
        const val REQUEST_CODE = 2404

        fun with(activity: Activity) = Builder(activity)
    }

    class Builder(private val activity: Activity) {
        fun start() {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
