// Stand-in for the AVLoadingIndicatorView library (no registry here serves it): an indeterminate
// progress bar with the one member the app calls.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class AVLoadingIndicatorView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    fun show() {
        visibility = VISIBLE
    }
}
