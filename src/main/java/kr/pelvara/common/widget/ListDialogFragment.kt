package kr.pelvara.common.widget

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A list to pick one item from; listener gets the item and its position.
 */
class ListDialogFragment<T>(
    private val items: List<T>,
    private val converter: (T) -> CharSequence,
    private val listener: (T, Int) -> Unit
) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setItems(items.map(converter).toTypedArray()) { _, which -> listener(items[which], which) }
            .create()
}
