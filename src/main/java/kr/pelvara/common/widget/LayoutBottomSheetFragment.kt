/*
 * Inflates the layout resource in layoutResId as the bottom sheet's content. The value must be set
 * before the view is created; when it is null, no view is created.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet showing the layout layoutResId.
 */
open class LayoutBottomSheetFragment : BottomSheetDialogFragment() {
    var layoutResId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutResId?.let { inflater.inflate(it, container, false) }
}
