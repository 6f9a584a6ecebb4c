/*
 * Lists the stored auto-greeting messages in a RecyclerView. The user can add a message through
 * AddAutoGreetingDialog or delete one after a confirmation alert. An on/off switch keeps its state
 * in PrefStore under the auto.greeting.message key. Every add or delete ends in refreshList, which
 * sets a fresh AutoGreetingMessageAdapter over a new repository snapshot instead of updating the
 * old adapter. Adding a message also turns the switch on, and the switch listener then writes true
 * to the preference.
 */
package kr.pelvara.common.setting.premium;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.List;

import kr.pelvara.common.R;
import kr.pelvara.common.BaseActivity;
import kr.pelvara.common.common.Common;
import kr.pelvara.common.entity.AutoGreetingMessage;
import kr.pelvara.common.entity.repository.AutoGreetingMessageRepository;
import kr.pelvara.common.util.DimensionUtils;
import kr.pelvara.common.util.PrefStore;
import kr.pelvara.common.widget.SpacingItemDecoration;

public final class AutoGreetingMessageActivity extends BaseActivity {

    /**
     * Static entry point that the dialog callback and the delete handler use to reload the list
     * from the repository.
     */
    public static final void refreshList(final AutoGreetingMessageActivity autoGreetingMessageActivity) {
        autoGreetingMessageActivity.loadMessages();
    }

    private final void loadMessages() {
        RecyclerView recyclerViewAutoGreetingMessage = (RecyclerView) findCachedView(R.id.recyclerViewAutoGreetingMessage);
        Intrinsics.checkExpressionValueIsNotNull(recyclerViewAutoGreetingMessage, "recyclerViewAutoGreetingMessage");
        // Each call queries the repository again and swaps in a new adapter, so the whole list is
        // rebound rather than diffed.
        recyclerViewAutoGreetingMessage.setAdapter(new AutoGreetingMessageAdapter(AutoGreetingMessageRepository.INSTANCE.getAll()));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_greeting_message);
        setTitle(R.string.auto_greeting_message);
        final RecyclerView recyclerViewAutoGreetingMessage = (RecyclerView) findCachedView(R.id.recyclerViewAutoGreetingMessage);
        Intrinsics.checkExpressionValueIsNotNull(recyclerViewAutoGreetingMessage, "recyclerViewAutoGreetingMessage");
        recyclerViewAutoGreetingMessage.setLayoutManager(new LinearLayoutManager(this));
        // Item spacing of 3 dp goes through DimensionUtils.dpToPx, so the pixel gap depends on
        // screen density.
        recyclerViewAutoGreetingMessage.addItemDecoration(new SpacingItemDecoration(DimensionUtils.dpToPx(3), 0));
        recyclerViewAutoGreetingMessage.setAdapter(new AutoGreetingMessageAdapter(AutoGreetingMessageRepository.INSTANCE.getAll()));
        ((FloatingActionButton) findCachedView(R.id.fabAddAutoGreetingMessage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Each tap makes a new dialog. It is added with a tag through a fragment
                // transaction rather than DialogFragment.show.
                final AddAutoGreetingDialog dialog = new AddAutoGreetingDialog();
                dialog.setOnConfirm(new Function0() {
                    @Override
                    public Object invoke() {
                        onDialogConfirmed();
                        return Unit.INSTANCE;
                    }

                    public final void onDialogConfirmed() {
                        AutoGreetingMessageActivity.refreshList(AutoGreetingMessageActivity.this);
                        // Checking the switch here fires AutoGreetingSwitchListener, so saving a
                        // message also enables auto greeting in PrefStore.
                        final Switch switchAutoGreetingMessage = (Switch) AutoGreetingMessageActivity.this.findCachedView(R.id.switchAutoGreetingMessage);
                        Intrinsics.checkExpressionValueIsNotNull(switchAutoGreetingMessage, "this@AutoGreetingMessage…switchAutoGreetingMessage");
                        switchAutoGreetingMessage.setChecked(true);
                    }
                });
                // commit schedules the add to run later; the dialog's view and its confirm button
                // exist only once the transaction has run.
                AutoGreetingMessageActivity.this.getSupportFragmentManager().beginTransaction().add(dialog, "AddAutoGreetingDialog").commit();
            }
        });
        ((Switch) findCachedView(R.id.switchAutoGreetingMessage)).setOnCheckedChangeListener(AutoGreetingSwitchListener.INSTANCE);
        final Switch switchAutoGreetingMessage = (Switch) findCachedView(R.id.switchAutoGreetingMessage);
        Intrinsics.checkExpressionValueIsNotNull(switchAutoGreetingMessage, "switchAutoGreetingMessage");
        // The stored value is applied after the listener is attached. If it differs from the
        // layout's initial state, the listener fires and writes the same value back, which leaves
        // the preference unchanged.
        switchAutoGreetingMessage.setChecked(PrefStore.getBoolean("auto.greeting.message", false));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        boolean handled;
        switch(item.getItemId()) {
            // The action-bar Up arrow simply finishes the screen; every other item goes to the
            // superclass.
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Looks up views through the activity window, so no root-view null check is needed. Nothing
     * clears this cache; it depends on the content view being set only once, in onCreate.
     */
    @Override
    public View findCachedView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View target = (View) viewCache.get(viewId);
        if (target == null) {
            target = findViewById(viewId);
            viewCache.put(viewId, target);
        }

        return target;
    }

    private HashMap viewCache;

    /**
     * Binds a fixed list given at construction. Repository changes appear only after refreshList
     * installs a new adapter.
     */
    public final class AutoGreetingMessageAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return this.messages.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindMessage((AutoGreetingMessageActivity.AutoGreetingMessageAdapter.AutoGreetingViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createHolder(parent, viewType);
        }

        /**
         * Each bind replaces the row's click listener, so a recycled row always deletes the
         * message it currently shows, captured in data.
         */
        public void bindMessage(AutoGreetingMessageActivity.AutoGreetingMessageAdapter.AutoGreetingViewHolder holder, int pos) {
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            final AutoGreetingMessage data = this.messages.get(pos);
            View holderItemView = holder.itemView;
            TextView textViewMessage = holderItemView.findViewById(R.id.textViewMessage);
            Intrinsics.checkExpressionValueIsNotNull(textViewMessage, "textViewMessage");
            textViewMessage.setText(data.getMessage());
            holderItemView.findViewById(R.id.textViewMessage).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Tapping the text asks for confirmation before deleting. The cancel button
                    // has a null listener, so it only closes the alert.
                    new AlertDialog.Builder(AutoGreetingMessageActivity.this).setTitle(Common.getString(R.string.auto_greeting_message)).setMessage(Common.getString(R.string.auto_greeting_message_message)).setPositiveButton(Common.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            AutoGreetingMessageRepository repository = AutoGreetingMessageRepository.INSTANCE;
                            // The id is a boxed Long; a null id fails this check before delete is
                            // reached.
                            Long id = data.getId();
                            Intrinsics.checkExpressionValueIsNotNull(id, "data.id");
                            repository.delete(id.longValue());
                            // After the delete, the list is rebuilt from the repository, so the
                            // removed row disappears.
                            AutoGreetingMessageActivity.refreshList(AutoGreetingMessageActivity.this);
                        }
                    }).setNegativeButton(Common.getString(R.string.cancel), null).show();
                }
            });
        }

        /**
         * The view type passed in is not used; every row inflates the same layout.
         */
        public AutoGreetingViewHolder createHolder(ViewGroup parent, int position) {
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            return new AutoGreetingViewHolder(parent);
        }

        /**
         * The list is kept by reference, and this code makes no copy of it.
         */
        public AutoGreetingMessageAdapter(List<? extends AutoGreetingMessage> dataList) {
            Intrinsics.checkParameterIsNotNull(dataList, "dataList");

            this.messages = (List<AutoGreetingMessage>)dataList;
        }

        public final class AutoGreetingViewHolder extends RecyclerView.ViewHolder {
            public AutoGreetingViewHolder(ViewGroup parent) {
                // attachToRoot is false because RecyclerView attaches the row itself.
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_auto_greeting_message, parent, false));
            }
        }

        private final List<AutoGreetingMessage> messages;
    }
}
