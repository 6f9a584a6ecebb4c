package kr.pelvara.common.widget

import android.app.Dialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import io.reactivex.rxjava3.core.Completable
import kr.pelvara.common.R
import kr.pelvara.common.util.subscribeWithContext

/**
 * A dialog that sends what is typed in field: request gives the request for the text (null when
 * the text cannot be sent); once it is done the dialog shows the toast sent and closes.
 */
fun DialogFragment.inputDialog(title: String, field: EditText, sent: Int, request: (String) -> Completable?): Dialog =
    AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setView(field)
        .setPositiveButton(R.string.send, null)
        .setNegativeButton(R.string.cancel, null)
        .create().apply {
            setOnShowListener {
                getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                    request(field.text.toString())?.subscribeWithContext(requireContext()) {
                        Toast.makeText(requireContext(), sent, Toast.LENGTH_SHORT).show()
                        dismiss()
                    }
                }
            }
        }
