/*
 * Shows one album's photos and videos in a three-column grid and returns the tapped item to the
 * calling screen. The caller starts it with the intent from getIntent. onCreate reads the album id
 * back, loads all media from MediaRepository off the main thread, and then filters them for that
 * album. Each tap either rejects a video over the size limit with a toast or sets RESULT_OK with
 * the entity and finishes. The up button finishes without setting a result.
 */
package kr.pelvara.common.photo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Serializable
import java.util.Locale
import kotlinx.android.synthetic.main.activity_photo_list.*
import kotlinx.android.synthetic.main.row_media.view.*
import kr.pelvara.common.R
import kr.pelvara.common.util.DimensionUtils
import kr.pelvara.common.util.ScreenUtils
import kr.pelvara.common.widget.SpacingItemDecoration

class MediaListActivity : RxAppCompatActivity() {

    companion object {
        private const val EXTRA_ALBUM_NAME = "key.album.name"
        private const val EXTRA_ALBUM_ID = "key.album.id"

        fun getAlbumNameKey() = EXTRA_ALBUM_NAME
        fun getAlbumIdKey() = EXTRA_ALBUM_ID

        /**
         * The album id and name stored here are the extras that onCreate reads back.
         */
        fun getIntent(context: Context, album: MediaPickActivity.AlbumDto, position: Int): Intent =
            Intent(context, MediaListActivity::class.java)
                .putExtra(EXTRA_ALBUM_ID, album.albumId)
                .putExtra(EXTRA_ALBUM_NAME, album.albumName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_list)

        // also returns the action bar itself, so run sets the up arrow only when an action bar
        // exists.
        supportActionBar?.also {
            it.elevation = 0f
        }?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        // The value "ALL" shows every item; any other id keeps only entries whose albumId equals
        // it.
        val albumId = intent.getStringExtra(EXTRA_ALBUM_ID)
        // Loading runs on the IO scheduler and results arrive on the main thread. bindToLifecycle
        // ends the subscription when the activity is destroyed, so a late result does not touch a
        // dead view.
        MediaRepository.getMedia()
            .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe { list: List<MediaEntity> ->
                    if ("ALL" == albumId) {
                        gridViewPhoto.adapter = MediaAdapter(list)
                    } else {
                        gridViewPhoto.adapter = MediaAdapter(list.filter { albumId == it.albumId })
                    }
                }

        // The album name passed by getIntent becomes the screen title.
        with(intent.getStringExtra(EXTRA_ALBUM_NAME)) {
            title = this
        }

        // Results are posted to the main thread, so this grid setup is in place before the adapter
        // is assigned.
        with(gridViewPhoto) {
            layoutManager = GridLayoutManager(this@MediaListActivity, 3)
            addItemDecoration(SpacingItemDecoration(DimensionUtils.dpToPx(1), DimensionUtils.dpToPx(1)))
        }
    }

    /**
     * Home is the action bar's up arrow; it closes the screen without a result. Other items fall
     * through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    inner class MediaAdapter(private val items: List<MediaEntity>): RecyclerView.Adapter<MediaAdapter.ViewHolder>() {
        /**
         * Each cell is a third of the screen width, so three square thumbnails fill a row; for
         * example, 1080 px gives 360 px.
         */
        private val thumbnailSize = ScreenUtils.getScreenWidth() / 3

        override fun getItemCount(): Int
            = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
            = ViewHolder(parent)

        override fun onBindViewHolder(holder: ViewHolder, position: Int)
            = holder.bindMediaItem(items[position])

        inner class ViewHolder (parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_media, parent, false)) {

            // Size, labels and visibility are set on every bind because view holders are recycled
            // between items.
            fun bindMediaItem(mediaEntity: MediaEntity) = with(itemView) {
                imageViewPhoto.layoutParams.width = thumbnailSize
                imageViewPhoto.layoutParams.height = thumbnailSize

                textViewVideoDescription.visibility = if (mediaEntity.isVideo) View.VISIBLE else View.INVISIBLE
                if (mediaEntity.isVideo) {
                    // Duration is in milliseconds; 125000 ms gives 125 s, shown as min 2 and sec
                    // 5, which formats as "[02:05]".
                    val sec = (mediaEntity.duration!! / 1000).toInt() % 60
                    val min = (mediaEntity.duration!! / 1000).toInt() / 60
                    textViewVideoDescription.text = String.format(Locale.getDefault(), "%s [%02d:%02d]", getString(R.string.video), min, sec)
                }
                textViewGifMark.visibility = if (mediaEntity.isGif) View.VISIBLE else View.GONE

                // Loads the URI as a bitmap with a cross-fade, center-cropped to fill the square
                // view.
                Glide.with(getContext())
                    .asBitmap()
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .load(mediaEntity.uri)
                    .centerCrop()
                    .into(imageViewPhoto)

                setOnClickListener {
                    // The limit is 30 × 1024 × 1024 = 31,457,280 bytes and applies only to videos;
                    // larger videos show a toast and the screen stays open.
                    if (mediaEntity.isVideo && mediaEntity.file.length() > 30 * 1024 * 1024) {
                        Toast.makeText(this@MediaListActivity, R.string.video_size_limit, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    with(Intent()) {
                        // The entity is sent under MediaPickActivity's result key as a Serializable,
                        // as the chat screens read it.
                        putExtra(MediaPickActivity.selectedMediaKey, mediaEntity as Serializable)
                        // The caller receives this intent as an OK result once the activity
                        // finishes.
                        this@MediaListActivity.setResult(Activity.RESULT_OK, this)
                        finish()
                    }
                }
            }
        }
    }


}
