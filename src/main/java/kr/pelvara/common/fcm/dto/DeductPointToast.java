/*
 * A shared, stateless Runnable that shows the deduct_point text as a short toast using the
 * application context. ConnectFcmDto posts it to the main thread.
 */
package kr.pelvara.common.fcm.dto;

import android.widget.Toast;

import kr.pelvara.common.R;
import kr.pelvara.common.common.App;

final class DeductPointToast implements Runnable {

    public static final DeductPointToast INSTANCE = new DeductPointToast();

    @Override
    public final void run() {
        Toast.makeText(App.getContext(), R.string.deduct_point, Toast.LENGTH_SHORT).show();
    }
    
}
