/*
 * A shared, stateless Runnable that shows the not_deduct_point text as a short toast using the
 * application context. ConnectFcmDto posts it to the main thread.
 */
package kr.pelvara.common.fcm.dto;

import android.widget.Toast;

import kr.pelvara.common.R;
import kr.pelvara.common.common.App;

final class NotDeductPointToast implements Runnable {

    public static final NotDeductPointToast INSTANCE= new NotDeductPointToast();

    @Override
    public final void run() {
        Toast.makeText(App.getContext(), R.string.not_deduct_point, Toast.LENGTH_SHORT).show();
    }
}
