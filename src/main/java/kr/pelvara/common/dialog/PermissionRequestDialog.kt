/*
 * A dialog fragment that lists permission names; confirming runs the stored action, and cancelling
 * just closes it. onCreateDialog reads both fields, so setAction and setPermissions must come
 * before the dialog is shown.
 */
package kr.pelvara.common.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.R

/**
 * Says which permissions a feature needs; confirming runs the action that asks for them.
 */
class PermissionRequestDialog : DialogFragment() {
    private var action: () -> Unit = {}
    private var permissions: List<String> = emptyList()

    fun setAction(action: () -> Unit) {
        this.action = action
    }

    fun setPermissions(permissions: List<String>) {
        this.permissions = permissions
    }

    /**
     * Each permission shows as its last dot segment, so android.permission.CAMERA shows as CAMERA;
     * an empty list gives an empty message.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.permission_title)
            .setMessage(permissions.joinToString("\n") { it.substringAfterLast('.') })
            .setPositiveButton(R.string.confirm) { _, _ -> action() }
            .setNegativeButton(R.string.cancel, null)
            .create()
}
