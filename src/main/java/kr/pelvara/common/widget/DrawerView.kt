/*
 * Wires the drawer's rows once its layout is inflated. Three rows start fixed activities, the
 * feedback row shows a dialog, and a list opens a room activity for the tapped friend.
 * refreshRooms fetches rooms from the chat server and fills two parallel collections: the room
 * objects, and their nicknames in the adapter. A tapped position therefore maps straight back to
 * its RoomDto. Each RefreshEvent on the event bus calls refreshRooms for as long as the activity's
 * lifecycle binding allows. The context must be an activity that is both a FragmentActivity and an
 * RxAppCompatActivity, or the casts fail.
 */
package kr.pelvara.common.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RefreshEvent
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.http.RetrofitManager
import kr.pelvara.common.message.MailBoxActivity
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.room.RoomDto
import kr.pelvara.common.setting.premium.AutoGreetingMessageActivity
import kr.pelvara.common.setting.premium.PremiumSubscriptionActivity
import kr.pelvara.common.util.bindToLifeCycle
import kr.pelvara.common.util.process

/**
 * The side drawer of the chat screen: the partner, the way to the app's other screens, and the
 * friend rooms.
 */
class DrawerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Kept in the same order as roomAdapter's items, so one list position indexes both.
     */
    private val rooms = mutableListOf<RoomDto>()
    private val roomAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)

    override fun onFinishInflate() {
        super.onFinishInflate()
        mapOf(R.id.textViewMailbox to MailBoxActivity::class.java, R.id.textViewAutoGreeting to AutoGreetingMessageActivity::class.java,
            R.id.textViewPremium to PremiumSubscriptionActivity::class.java).forEach { (id, screen) ->
            findViewById<View>(id).setOnClickListener { context.startActivity(Intent(context, screen)) }
        }
        findViewById<View>(R.id.textViewFeedback).setOnClickListener {
            FeedbackDialog().show((context as FragmentActivity).supportFragmentManager, "FeedbackDialog")
        }
        findViewById<ListView>(R.id.listViewRooms).apply {
            adapter = roomAdapter
            setOnItemClickListener { _, _, position, _ ->
                context.startActivity(Intent(context, RoomActivity::class.java).putExtra("key.room.dto", rooms[position]))
            }
        }
        // A room allowed or denied elsewhere changes the list.
        EventBus.getInstance().toObservable(RefreshEvent::class.java).bindToLifeCycle(context as RxAppCompatActivity)
            .subscribe { refreshRooms() }
    }

    /**
     * Looked up on every access rather than held in a field.
     */
    private val textViewPartner: TextView
        get() = findViewById(R.id.textViewPartner)

    /**
     * Shows who the current partner is.
     */
    fun refreshUserInfo() {
        textViewPartner.text = UserContext.getOtherNickname() ?: context.getString(R.string.no_partner)
    }

    /**
     * Loads the user's friend rooms from the chat server and lists the friends.
     */
    fun refreshRooms() {
        // The lambda passed to process receives the fetched rooms.
        RetrofitManager.getChattingServerApi().getRooms().process(context, {
            // Both collections are cleared before filling, so a repeated refresh replaces the rows
            // rather than appending. For example, two rooms fetched twice still list two.
            rooms.clear()
            rooms += it
            roomAdapter.clear()
            // Only nicknames reach the adapter; the RoomDto for a tapped row is read from rooms.
            roomAdapter.addAll(it.map { room -> room.nickname })
        })
    }
}
