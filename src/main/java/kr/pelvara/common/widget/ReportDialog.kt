/*
 * Shows a bottom sheet where the user picks a report reason for the user in targetId and sends it
 * with reportUser. Checking a radio button enables the report button, and choosing the direct
 * option shows a free-text reason field. Report clicks are throttled. Each click reads the reason
 * code from the checked button's tag, then either asks for a written reason or sends the report.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRadioButton
import com.jakewharton.rxbinding4.view.clicks
import java.util.concurrent.TimeUnit
import kr.pelvara.common.R
import kr.pelvara.common.common.App
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.StringUtils
import kr.pelvara.common.util.subscribeWithContext

class ReportDialog : LayoutBottomSheetFragment() {

    init {
        layoutResId = R.layout.dialog_report
    }

    /**
     * Must be set before the report button is tapped, because it is unwrapped with !! when the
     * report is sent.
     */
    var targetId: Long? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RadioGroup>(R.id.radioGroupReport)
            .setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == requireView().findViewById<AppCompatRadioButton>(R.id.radioButtonDirect).id) {
                    requireView().findViewById<EditText>(R.id.editTextReportReason).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<EditText>(R.id.editTextReportReason).visibility =
                        View.GONE
                }
            }
        // These listeners run on both check and uncheck but only ever set enabled to true, so once
        // any reason is picked the button stays enabled.
        requireView().findViewById<AppCompatRadioButton>(R.id.radioButtonAdvertise)
            .setOnCheckedChangeListener { _, _ ->
                requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
            }
        requireView().findViewById<AppCompatRadioButton>(R.id.radioButtonObscene)
            .setOnCheckedChangeListener { _, _ ->
                requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
            }
        requireView().findViewById<AppCompatRadioButton>(R.id.radioButtonDirect)
            .setOnCheckedChangeListener { _, _ ->
                requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
            }
        requireView().findViewById<AppCompatRadioButton>(R.id.radioButtonFakeGender)
            .setOnCheckedChangeListener { _, _ ->
                requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
            }
        requireView().findViewById<AppCompatRadioButton>(R.id.radioButtonDoNotWantMeet)
            .setOnCheckedChangeListener { _, _ ->
                requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
            }
        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            dismiss()
        }
        // throttleFirst lets the first click through and drops any others for 1500 ms after it;
        // clicks at 0, 800 and 1600 ms send reports at 0 and 1600 only.
        requireView().findViewById<Button>(R.id.buttonReport)
            .clicks()
            .throttleFirst(1500, TimeUnit.MILLISECONDS)
            .subscribe {
                // The reason code sent to the server is the checked button's tag, which has to be
                // a String.
                val selectedReportType =
                    dialog!!
                        .findViewById<AppCompatRadioButton>(requireView().findViewById<RadioGroup>(
                            R.id.radioGroupReport
                        )
                            .checkedRadioButtonId).tag as String
                val reportReason = requireView().findViewById<EditText>(R.id.editTextReportReason).text.toString()
                // A DIRECT report without reason text shows a hint and sends nothing. Other
                // reasons also send whatever text is in the hidden field.
                if ("DIRECT" == selectedReportType && StringUtils.isAnyEmpty(reportReason)) {
                    Toast.makeText(
                        App.getContext(),
                        R.string.report_reason_detail,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    ApiClient.getService()
                        .reportUser(
                            targetId!!,
                            selectedReportType,
                            reportReason
                        )
                        .subscribeWithContext(requireContext()) {
                            Toast.makeText(App.getContext(), R.string.report_dialog_complete, Toast.LENGTH_LONG)
                                .show()
                            // The sheet closes only inside the callback passed to
                            // subscribeWithContext, not right after the request is made.
                            dismiss()
                        }
                }
            }
    }

}
