package kr.pelvara.common.common;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

import kr.pelvara.common.util.ChatNotifier;
import kr.pelvara.common.util.PrefStore;
import kr.pelvara.common.util.ThemeManager;

/**
 * The application: it keeps itself as the app-wide context, then sets up the preferences, Firebase
 * and the saved theme.
 */
public class App extends Application {
    private static App instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(ChatNotifier.INSTANCE);
        PrefStore.initialize();
        FirebaseApp.initializeApp(this);
        ThemeManager.applySavedTheme();
    }
}
