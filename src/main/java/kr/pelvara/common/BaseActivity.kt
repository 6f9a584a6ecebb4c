/*
 * Base activity with RxLifecycle support; findCachedView can be overridden and defaults to
 * findViewById.
 */
package kr.pelvara.common

import android.view.View
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity

open class BaseActivity : RxAppCompatActivity() {
    open fun findCachedView(viewId: Int): View? = findViewById(viewId)
}
