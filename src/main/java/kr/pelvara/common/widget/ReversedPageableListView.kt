/*
 * Loads the first page at once. Each time the top row becomes visible, it asks next for the page
 * before the oldest item seen. Between loads it keeps oldest (the last item of the latest
 * non-empty page), hasMore (from the latest result) and loading (set while a request is posted).
 * Page functions run on the calling thread: the caller's for the first page, the UI thread for
 * later ones.
 */
package kr.pelvara.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.ListView
import kr.pelvara.common.http.PageResult

/**
 * A list that shows the newest page first and loads the next, older page when scrolled to the top.
 * Each page is newest first; onPageLoaded puts it in the list.
 */
class ReversedPageableListView<T>(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    private var next: ((T) -> (() -> PageResult<T>))? = null
    private var onPageLoaded: (List<T>) -> Unit = {}
    private var oldest: T? = null
    private var hasMore = false
    private var loading = false

    fun setDataSources(first: () -> PageResult<T>, next: (T) -> (() -> PageResult<T>), onPageLoaded: (List<T>) -> Unit) {
        this.next = next
        this.onPageLoaded = onPageLoaded
        setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val older = oldest
                // All must hold: top row visible, list non-empty, more pages, nothing pending, and
                // an oldest item. An empty first page leaves oldest null, so scrolling never
                // loads.
                if (firstVisibleItem == 0 && totalItemCount > 0 && hasMore && !loading && older != null) {
                    loading = true
                    // loading is set before posting, so scroll events arriving before the post
                    // runs queue no duplicate load.
                    post { load(next(older)) }
                }
            }
        })
        load(first)
    }

    private fun load(page: () -> PageResult<T>) {
        val result = page()
        hasMore = result.hasMore
        // An empty page keeps the previous oldest instead of clearing it.
        oldest = result.items.lastOrNull() ?: oldest
        onPageLoaded(result.items)
        loading = false
    }
}
