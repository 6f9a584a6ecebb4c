/*
 * Handles a tap on a message row's overflow icon by showing a popup with block and delete actions,
 * each confirmed in an AlertDialog before any request is sent. Block sends the sender's userId
 * through PurchaseHelper and, on success, makes the activity reload its whole list. Delete sends
 * the message id, and the list in the response becomes a new adapter on the activity's list. These
 * steps go through MailBoxActivity's static accessors and the adapter's activity field.
 */
package kr.pelvara.common.message;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kr.pelvara.common.R;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.PurchaseHelper;
import kr.pelvara.common.util.RxExtensions;

final class MessageMenuClickListener implements View.OnClickListener {
    /**
     * Captured at bind time, so they refer to this row's message and the adapter current when the
     * row was bound.
     */
    final MessageDto message;
    final MailBoxActivity.MessageAdapter adapter;
    final View itemView;

    MessageMenuClickListener(View itemView, MailBoxActivity.MessageAdapter adapter, MessageDto message) {
        this.itemView = itemView;
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public final void onClick(View it) {
        // Anchored to the row's overflow icon so the popup opens beside it.
        PopupMenu popupMenu = new PopupMenu(itemView.getContext(), itemView.findViewById(R.id.imageViewNaviMore));
        popupMenu.inflate(R.menu.menu_message);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                // Cancel has no listener and only dismisses the dialog, so nothing is sent.
                if (itemId == R.id.action_ban) {
                    new AlertDialog.Builder(adapter.activity).setMessage(R.string.confirm_ban).setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            final class BanCallback extends Lambda implements Function0 {
                                BanCallback() {
                                    super(0);
                                }

                                @Override
                                public Object invoke() {
                                    onBanned();
                                    return Unit.INSTANCE;
                                }

                                public final void onBanned() {
                                    // After a block the whole list is fetched again instead of
                                    // rows being removed locally.
                                    MailBoxActivity.reloadMessages(adapter.activity);
                                }
                            }

                            // The target is the sender's userId, not the message id. This request
                            // goes through PurchaseHelper's wrapper, not the plain one used for
                            // delete.
                            PurchaseHelper.processWithProgressAndPurchaseCheck(ApiClient.getService().banUser(Long.valueOf(message.getUserId())), adapter.activity, new BanCallback(), null, 4, null);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                } else if (itemId == R.id.action_delete) {
                    new AlertDialog.Builder(adapter.activity).setMessage(R.string.confirm_delete).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            final class DeleteCallback extends Lambda implements Function1 {
                                DeleteCallback() {
                                    super(1);
                                }

                                @Override
                                public Object invoke(Object obj) {
                                    onDeleted((List<MessageDto>) obj);
                                    return Unit.INSTANCE;
                                }

                                public final void onDeleted(List<MessageDto> list) {
                                    // The delete response is taken as the new message list. A
                                    // fresh adapter tied to the same activity is stored with
                                    // setAdapter, then read back and set on the list, so the
                                    // activity field and the shown adapter are the same object.
                                    MailBoxActivity.setAdapter(adapter.activity, adapter.activity.new MessageAdapter(list));
                                    RecyclerView listViewMessage = (RecyclerView) adapter.activity.findCachedView(R.id.listViewMessage);
                                    listViewMessage.setAdapter(MailBoxActivity.getAdapter(adapter.activity));
                                }
                            }

                            RxExtensions.processWithProgress$default(ApiClient.getService().deleteMessage(Long.valueOf(message.getMessageId())), adapter.activity, new DeleteCallback(), null, 4, null);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                }
                // Returns true for every item, marking the click handled even for an id that
                // neither branch matches.
                return true;
            }
        });
        popupMenu.show();
    }
}
