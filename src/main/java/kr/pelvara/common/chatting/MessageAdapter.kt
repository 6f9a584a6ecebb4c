/*
 * A ListView adapter over an in-memory list of Message. add, addItems and clear change the list
 * and notify the view at once. getView picks one of three row layouts from the prefix of the
 * type's name and fills the text from label. It then fills the media, and after that either the
 * send status or the partner's name and picture, which it reads from UserContext.
 */
package kr.pelvara.common.chatting

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.common.UserContext

/**
 * The chat's rows: mine on the right with their sending state, the partner's on the left with
 * name and picture on the first of a run, and system lines in the middle.
 */
class MessageAdapter(private val context: Context) : BaseAdapter() {
    private val data = ArrayList<Message>()

    /**
     * Returns the backing list itself, not a copy, so later adds show through it.
     */
    fun getData(): List<Message?> = data

    fun lastMessage(): Message? = data.lastOrNull()

    fun add(message: Message) {
        data.add(message)
        notifyDataSetChanged()
    }

    /**
     * Inserting at 0 puts an older page above the current rows; every later position shifts by the
     * list's size.
     */
    fun addItems(index: Int, list: List<Message>) {
        data.addAll(index, list)
        notifyDataSetChanged()
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    override fun getCount() = data.size

    override fun getItem(position: Int): Any = data[position]

    /**
     * The position is the id, so a row's id changes when rows are inserted before it.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * With three view types the ListView only hands back a convertView that was inflated from the
     * same layout as the row.
     */
    override fun getViewTypeCount() = 3

    override fun getItemViewType(position: Int) = rowOf(data[position].messageType)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val message = data[position]
        val row = getItemViewType(position)
        // A reused view still holds the previous row's content, so each field below is set on
        // every path.
        val view = convertView ?: LayoutInflater.from(context).inflate(LAYOUTS[row], parent, false)
        view.findViewById<TextView>(R.id.textViewMessage).text = label(message)
        if (row == ROW_SYSTEM) return view

        val imageView = view.findViewById<ImageView>(R.id.imageViewMedia)
        val media = message.media
        // Timeout images keep their media entity but show only the label, not the picture.
        if (media?.mediaType != null && !message.messageType.name.endsWith("TIME_OUT")) {
            imageView.visibility = View.VISIBLE
            // A video shows its thumbnail file; images and GIFs load the media path itself.
            Glide.with(context).load(if (media.isVideo) media.thumbPath else media.path).into(imageView)
        } else {
            imageView.visibility = View.GONE
            // Clearing cancels any load still bound to a recycled view, so an earlier row's
            // picture cannot land here.
            Glide.with(context).clear(imageView)
        }

        if (row == ROW_ME) {
            // Failed wins over sending, and sending wins over the read state; a message both
            // failed and sending shows failed.
            view.findViewById<TextView>(R.id.textViewStatus).setText(when {
                message.failed -> R.string.status_failed
                message.sending -> R.string.status_sending
                !message.isRead() -> R.string.status_unread
                else -> R.string.status_read
            })
        } else {
            // A null previousMessage gives null, which is not ROW_OTHER, so the name shows; after
            // an OTHER_TEXT it is hidden. The run is judged from the link set on Message, not from
            // the adapter's row above.
            val first = message.previousMessage?.let { rowOf(it.messageType) } != ROW_OTHER
            // INVISIBLE rather than GONE keeps the space, so follow-up bubbles line up under the
            // first one.
            val visibility = if (first) View.VISIBLE else View.INVISIBLE
            view.findViewById<TextView>(R.id.textViewNickname).apply {
                this.visibility = visibility
                text = UserContext.getOtherNickname()
            }
            view.findViewById<ImageView>(R.id.imageViewProfile).apply {
                this.visibility = visibility
                Glide.with(context).load(UserContext.getOtherAvatarLink()).into(this)
            }
        }
        return view
    }

    private fun label(message: Message): CharSequence? = when (message.messageType) {
        // An image row has no text; the picture alone stands for it.
        MessageType.ME_IMAGE, MessageType.OTHER_IMAGE -> null
        MessageType.ME_IMAGE_TIME_OUT, MessageType.OTHER_IMAGE_TIME_OUT -> context.getString(R.string.timeout_image_message)
        MessageType.ME_AUDIO, MessageType.OTHER_AUDIO -> context.getString(R.string.voice_message_title)
        MessageType.ME_VIDEO, MessageType.OTHER_VIDEO -> context.getString(R.string.video)
        MessageType.ME_FACE_TALK, MessageType.OTHER_FACE_TALK -> context.getString(R.string.facetalk)
        MessageType.ME_VOICE_TALK, MessageType.OTHER_VOICE_TALK -> context.getString(R.string.voicetalk)
        else -> message.text
    }

    companion object {
        private const val ROW_ME = 0
        private const val ROW_OTHER = 1
        private const val ROW_SYSTEM = 2
        /**
         * Indexed by the row constants, so the order must stay ROW_ME, ROW_OTHER, ROW_SYSTEM.
         */
        private val LAYOUTS = intArrayOf(R.layout.row_message_me, R.layout.row_message_other, R.layout.row_message_system)

        /**
         * Goes by the name prefix: OTHER_VIDEO gives 1, while SYSTEM and DISCONNECT give 2.
         */
        private fun rowOf(type: MessageType) = when {
            type.name.startsWith("ME_") -> ROW_ME
            type.name.startsWith("OTHER_") -> ROW_OTHER
            else -> ROW_SYSTEM
        }
    }
}
