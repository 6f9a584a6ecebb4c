/*
 * Lets the user type a new auto-greeting message in a dialog. On confirm it saves the message to
 * AutoGreetingMessageRepository, dismisses itself and runs the optional onConfirm callback so the
 * host can react, for example by refreshing its list. Views are looked up through findCachedView,
 * which keeps findViewById results in viewCache. onDestroyView empties that cache so views from a
 * destroyed hierarchy are not handed out after the view is recreated. A host that wants to hear
 * about a save must set onConfirm before the confirm button is tapped.
 */
package kr.pelvara.common.setting.premium;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.HashMap;

import kr.pelvara.common.R;
import kr.pelvara.common.entity.repository.AutoGreetingMessageRepository;
import kr.pelvara.common.widget.LayoutDialogFragment;

public final class AddAutoGreetingDialog extends LayoutDialogFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // The confirm button is the only control this class handles; the message text is read at
        // tap time, not when the dialog opens.
        this.findCachedView(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                EditText editTextAutoGreetingMessage = (EditText)AddAutoGreetingDialog.this.findCachedView(R.id.editTextAutoGreetingMessage);
                Intrinsics.checkExpressionValueIsNotNull(editTextAutoGreetingMessage, "editTextAutoGreetingMessage");
                String message = editTextAutoGreetingMessage.getText().toString();
                // Blank or whitespace-only input saves nothing and leaves the dialog open. For
                // example "   " is ignored, while " hi " is stored exactly as typed, without
                // trimming.
                if(!StringsKt.isBlank(message)) {
                    AutoGreetingMessageRepository.INSTANCE.add(message);
                    // The dialog is dismissed before the callback runs, so the host's refresh
                    // happens while the dialog is already closing.
                    AddAutoGreetingDialog.this.dismiss();
                    Function0<Unit> onConfirm = AddAutoGreetingDialog.this.getOnConfirm();
                    if(onConfirm != null) {
                        onConfirm.invoke();
                    }
                }

            }
        });
    }

    public AddAutoGreetingDialog() {
        this.setLayoutResId(R.layout.dialog_add_auto_greeting);
    }

    public final Function0<Unit> getOnConfirm() {
        return this.onConfirm;
    }

    public final void setOnConfirm(Function0<Unit> onConfirm) {
        this.onConfirm = onConfirm;
    }

    @Override
    public void clearViewCache() {
        if(this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    /**
     * Returns null when the fragment has no view. A findViewById miss is stored as null, but a
     * null entry reads as a miss, so the lookup is simply tried again on the next call.
     */
    @Override
    public View findCachedView(int viewId) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(viewId);
        if(view == null) {
            View rootView = this.getView();
            if(rootView == null) {
                return null;
            }

            view = rootView.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The cache is cleared after the base class tears down the view, so a recreated view
        // starts with fresh lookups.
        super.onDestroyView();
        this.clearViewCache();
    }

    private HashMap viewCache;
    private Function0<Unit> onConfirm;
}
