/*
 * Writes each change of the auto-greeting switch to PrefStore under auto.greeting.message, the key
 * AutoGreetingMessageActivity reads to set the switch. One stateless INSTANCE is shared.
 */
package kr.pelvara.common.setting.premium;

import android.widget.CompoundButton;

import kr.pelvara.common.util.PrefStore;

final class AutoGreetingSwitchListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PrefStore.putBoolean("auto.greeting.message", isChecked);
    }

    public static final AutoGreetingSwitchListener INSTANCE;

    static {
        INSTANCE = new AutoGreetingSwitchListener();
    }
}
