/*
 * Inflates layoutResId as the dialog's content, or no view when it is null.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * A dialog showing the layout layoutResId.
 */
open class LayoutDialogFragment : DialogFragment() {
    var layoutResId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutResId?.let { inflater.inflate(it, container, false) }

    /**
     * Searches the current view on each call and returns null before the view exists;
     * clearViewCache has nothing to clear here.
     */
    open fun findCachedView(viewId: Int): View? = view?.findViewById(viewId)

    open fun clearViewCache() {}
}
