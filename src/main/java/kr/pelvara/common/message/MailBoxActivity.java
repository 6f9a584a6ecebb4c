/*
 * Shows the user's received messages in a pull-to-refresh list, with a button that opens bulk
 * messaging. onCreate sets up the list, the refresh handler and that button, starts the first load
 * through the API service and posts a MessageReadEvent on the event bus. Each successful load
 * builds a new MessageAdapter whose rows show the sender's time, nickname, content and
 * gender-tinted avatar. Tapping a row opens a reply dialog, and the row's overflow icon hands off
 * to MessageMenuClickListener. That listener swaps adapters or reloads through the static
 * accessors, and views are looked up through a shared, lazily built cache.
 */
package kr.pelvara.common.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kr.pelvara.common.R;
import kr.pelvara.common.Gender;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.event.type.MessageReadEvent;
import kr.pelvara.common.friend.SendMailDialog;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.ColorUtils;
import kr.pelvara.common.util.LocaleFormat;
import kr.pelvara.common.util.RxExtensions;

public final class MailBoxActivity extends RxAppCompatActivity {

    /**
     * The adapter currently on the list; loads and deletes replace it rather than change it, so
     * code holding an older adapter must use getAdapter to reach the current one.
     */
    private MessageAdapter adapter;
    /**
     * Keyed by view id and created on the first lookup.
     */
    private HashMap<Integer, View> viewCache;

    // Accessors used by MessageMenuClickListener
    public static final MessageAdapter getAdapter(MailBoxActivity activity) {
        return activity.adapter;
    }

    public static final void setAdapter(MailBoxActivity activity, MessageAdapter adapter) {
        activity.adapter = adapter;
    }

    /**
     * Lets the menu listener refetch the whole list after a block.
     */
    public static final void reloadMessages(MailBoxActivity activity) {
        activity.loadMessages();
    }

    /**
     * Runs on each successful load. A new adapter replaces the old one rather than updating it.
     * The pull-to-refresh spinner is turned off here, and when a failed load is given up.
     */
    private void processMessageList(List<MessageDto> messages) {
        adapter = new MessageAdapter(messages);
        RecyclerView listViewMessage = (RecyclerView) findCachedView(R.id.listViewMessage);
        listViewMessage.setAdapter(adapter);
        SwipeRefreshLayout swipeRefreshLayoutMessage = (SwipeRefreshLayout) findCachedView(R.id.swipeRefreshLayoutMessage);
        swipeRefreshLayoutMessage.setRefreshing(false);
    }

    /**
     * On success the list goes to processMessageList. On failure only the refresh spinner is
     * stopped, so the previous adapter and its rows stay on screen.
     */
    private final void loadMessages() {
        final class LoadCallback extends Lambda implements Function1 {
            LoadCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                processMessageList((List<MessageDto>) o);
                return Unit.INSTANCE;
            }
        }
        final class ErrorCallback extends Lambda implements Function0 {
            ErrorCallback() {
                super(0);
            }

            @Override
            public Object invoke() {
                ((SwipeRefreshLayout) findCachedView(R.id.swipeRefreshLayoutMessage)).setRefreshing(false);
                return Unit.INSTANCE;
            }
        }
        RxExtensions.processWithProgress$default(ApiClient.getService().getMessageList(), this, new LoadCallback(), new ErrorCallback(), 0, null);
    }

    // Looks a view up by id once and caches it
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null result is stored too, but get returns null for it as well, so an id missing from
        // the layout is looked up again on every call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the first cached lookup, or findViewById finds
        // nothing.
        setContentView(R.layout.activity_message);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0F);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.mailbox);
        RecyclerView listViewMessage = (RecyclerView) findCachedView(R.id.listViewMessage);
        // Without a layout manager RecyclerView lays out no rows.
        listViewMessage.setLayoutManager(new LinearLayoutManager(this));
        ((SwipeRefreshLayout) findCachedView(R.id.swipeRefreshLayoutMessage))
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Each pull starts a new request; the success or failure path of loadMessages
                // turns the spinner off.
                loadMessages();
            }
        });
        ((SwipeRefreshLayout) findCachedView(R.id.swipeRefreshLayoutMessage))
                .setColorSchemeResources(R.color.colorAccent);

        loadMessages();
        // Posted as soon as the screen opens, right after the request starts and regardless of
        // whether the load succeeds.
        EventBus.getInstance().post(new MessageReadEvent());

        ((FloatingActionButton) findCachedView(R.id.fabBulkMessage))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                startActivity(new Intent(MailBoxActivity.this, BulkMessageActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow enabled above closes the screen; every other item gets the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        /**
         * Gives MessageMenuClickListener the outer activity for dialogs, requests and adapter
         * swaps.
         */
        final MailBoxActivity activity = MailBoxActivity.this;
        /**
         * Kept as passed in; the item count and binding read this list directly.
         */
        private final List<MessageDto> messages;

        public MessageAdapter(List<MessageDto> messages) {
            this.messages = messages;
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            final MessageDto message = messages.get(position);
            View itemView = holder.itemView;

            TextView textViewCreatedAt = itemView.findViewById(R.id.textViewCreatedAt);
            textViewCreatedAt.setText(LocaleFormat.formatRelativeTime(message.getCreatedAt()));

            TextView textViewNickname = itemView.findViewById(R.id.textViewNickname);
            textViewNickname.setText(message.getNickname());
            TextView textViewContent = itemView.findViewById(R.id.textViewContent);
            textViewContent.setText(message.getContent());

            // Listeners are made on every bind because rows are recycled, and each must act on the
            // message now at this position.
            itemView.findViewById(R.id.imageViewNaviMore)
                    .setOnClickListener(new MessageMenuClickListener(itemView, this, message));

            CircleImageView imageViewGender = itemView.findViewById(R.id.imageViewGender);
            // Clearing first cancels any avatar request still pending from the message this
            // recycled row showed before, so a late image cannot land on this row.
            Glide.with(MailBoxActivity.this)
                    .clear(imageViewGender);
            // FEMALE gets red tones and any other value, null included, gets blue; a MALE sender,
            // for example, gets a blue50 border on a blue20 background.
            imageViewGender.setBorderColor(ColorUtils.toColor(MailBoxActivity.this,
                    Gender.FEMALE == message.getGender() ? R.color.red50 : R.color.blue50));
            imageViewGender.setCircleBackgroundColor(ColorUtils.toColor(MailBoxActivity.this,
                    Gender.FEMALE == message.getGender() ? R.color.red20 : R.color.blue20));
            Glide.with(MailBoxActivity.this)
                    .load(message.getAvatarLink())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageViewGender);
            imageViewGender.setOnClickListener(null);
            // Each tap fetches the current user's profile and, on success, opens SendMailDialog
            // with that profile as myInfo and the sender's userId as receiver. No failure callback
            // is passed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    final class ProfileCallback extends Lambda implements Function1 {
                        ProfileCallback() {
                            super(1);
                        }

                        @Override
                        public Object invoke(Object o) {
                            onProfileLoaded((RanchatUserDto) o);
                            return Unit.INSTANCE;
                        }

                        public final void onProfileLoaded(RanchatUserDto myInfo) {
                            SendMailDialog dialog = new SendMailDialog();
                            dialog.setMyInfo(myInfo);
                            dialog.setReceiverId(Long.valueOf(message.getUserId()));
                            MailBoxActivity.this.getSupportFragmentManager().beginTransaction().add(dialog,
                                    "SendMailDialog").commit();
                        }
                    }
                    RxExtensions.processWithProgress$default(ApiClient.getService().getUser(), MailBoxActivity.this,
                            new ProfileCallback(), null, 4, null);
                }
            });
        }

        public final class MessageViewHolder extends RecyclerView.ViewHolder {
            public MessageViewHolder(ViewGroup parent) {
                // attachToRoot is false because RecyclerView attaches the row itself, while
                // passing the parent still lets the row's layout params apply.
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message, parent, false));
            }
        }
    }
}
