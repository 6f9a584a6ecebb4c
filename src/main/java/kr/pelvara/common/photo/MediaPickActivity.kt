/*
 * Shows the device's media grouped into albums and returns the user's pick to whoever started this
 * screen. After storage permission is granted, MediaRepository.getMedia is mapped into AlbumDto
 * rows, headed by a combined row, and handed to AlbumAdapter. Tapping a row opens
 * MediaListActivity for a result. An OK result from it is passed unchanged to this activity's
 * caller, and the screen then closes.
 */
package kr.pelvara.common.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.tbruyelle.rxpermissions3.RxPermissions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.util.DimensionUtils
import kr.pelvara.common.util.bindToLifeCycle
import kr.pelvara.common.widget.SpacingItemDecoration

class MediaPickActivity : RxAppCompatActivity() {

    companion object {
        /**
         * Tags the album-list launch so that onActivityResult forwards only results coming back
         * from it.
         */
        private val requestCode = 0
        val selectedMediaKey = "key.selected.media"
    }

    /**
     * Non-OK results, such as a cancelled list, are ignored so the album list stays open. Only an
     * OK result with requestCode is forwarded, so the selection passes back through both
     * activities.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        when (reqCode) {
            requestCode -> {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_pick)

        setTitle(R.string.album)
        // Up navigation enabled here is handled in onOptionsItemSelected.
        supportActionBar?.apply {
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<RecyclerView>(R.id.listViewAlbum).apply {
            layoutManager = LinearLayoutManager(this@MediaPickActivity)
            addItemDecoration(
                SpacingItemDecoration(
                    0,
                    DimensionUtils.dpToPx(1)
                )
            )
        }
        RxPermissions(this).request(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe { isGranted ->
                // Without the storage permission nothing is read, and the list stays empty.
                if (!isGranted) return@subscribe
                // The rows are built inside the permission callback, so they exist only after the
                // permission has been granted.
                MediaRepository.getMedia()
                    .bindToLifeCycle(this)
                    .map<List<Any>> { list ->
                        when {
                            // An empty or null list yields no rows at all, not even the combined
                            // one.
                            list.isNullOrEmpty() -> listOf()
                            else -> {
                                // the first album holds every media item
                                val all = AlbumDto(
                                    albumId = "ALL",
                                    albumName = getString(R.string.view_all),
                                    path = list[0].path,
                                    mediaEntities = list
                                )
                                // Example: items in albums A, A, B give three rows: the combined
                                // row with 3 items, A with 2 and B with 1. groupBy keeps the order
                                // in which each albumId first appears.
                                val dtos: MutableList<Any> = mutableListOf(all)
                                list.groupBy { it.albumId }
                                    .forEach {
                                        // The group's first item supplies the name and cover path.
                                        // Items must carry albumId and albumName, because the !!
                                        // operator throws when either is null.
                                        val mediaDto = it.value[0]
                                        dtos.add(
                                            AlbumDto(
                                                albumId = mediaDto.albumId!!,
                                                albumName = mediaDto.albumName!!,
                                                path = mediaDto.path,
                                                mediaEntities = it.value
                                            )
                                        )
                                    }
                                return@map dtos
                            }
                        }
                    }
                    .subscribe { albums ->
                        val albumAdapter = AlbumAdapter(albums as List<AlbumDto>)
                        // Each emission from getMedia builds and installs a new adapter.
                        findViewById<RecyclerView>(R.id.listViewAlbum).apply {
                            adapter = albumAdapter
                        }
                    }
            }
    }

    inner class AlbumAdapter(private val dataList: List<AlbumDto>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = dataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            newViewHolder(parent, viewType)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because newViewHolder creates only AlbumViewHolder. viewType is not
            // used, so there is a single row type.
            bindAlbum(holder as AlbumAdapter.AlbumViewHolder, position)
        }

        fun bindAlbum(holder: AlbumAdapter.AlbumViewHolder, position: Int) {
            holder.itemView.apply {
                val item = dataList[position]
                // The cover image is loaded from the item's path as a bitmap, centre-cropped to
                // the ImageView and cross-faded in.
                Glide.with(context).asBitmap()
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .load(item.path)
                    .centerCrop()
                    .into(findViewById<ImageView>(R.id.imageViewAlbum))

                findViewById<TextView>(R.id.textViewAlbumName).apply {
                    text = item.albumName
                }

                findViewById<TextView>(R.id.textViewAlbumPhotoCount).apply {
                    // Shows how many media entries the album holds. For the combined row this is
                    // the whole list.
                    text = item.mediaEntities.size.toString()
                }
                // Position 0 refers to the combined album. The activity starts the list: the
                // framework's hidden View.startActivityForResult would keep the result.
                setOnClickListener {
                    // Passes the album together with its position. The list's OK result arrives in
                    // onActivityResult under requestCode.
                    this@MediaPickActivity.startActivityForResult(
                        MediaListActivity.getIntent(this@MediaPickActivity, item, position),
                        requestCode
                    )
                }
            }
        }

        fun newViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder =
            AlbumViewHolder(parent)

        /**
         * Inflates with attachToRoot false because RecyclerView attaches the row itself.
         */
        inner class AlbumViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.row_album, parent, false
                )
        )
    }

    /**
     * Row model. The combined row uses albumId "ALL" and the first item's path as its cover.
     */
    data class AlbumDto(
        val albumId: String,
        val albumName: String,
        val path: String,
        val mediaEntities: List<MediaEntity>
    )

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closes without calling setResult, so the caller receives no selection.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
