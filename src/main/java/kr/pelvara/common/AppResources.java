package kr.pelvara.common;

/**
 * Resource ids under the names the screens use; each field is the matching R id.
 */
public final class AppResources {
    public static final class StringIds {
        public static final int auto_greeting_message = R.string.auto_greeting_message;
        public static final int auto_greeting_message_message = R.string.auto_greeting_message_message;
        public static final int block = R.string.block;
        public static final int cancel = R.string.cancel;
        public static final int cannot_buy = R.string.cannot_buy;
        public static final int confirm_ban = R.string.confirm_ban;
        public static final int confirm_delete = R.string.confirm_delete;
        public static final int deduct_point = R.string.deduct_point;
        public static final int delete = R.string.delete;
        public static final int facetalk = R.string.facetalk;
        public static final int image_message = R.string.image_message;
        public static final int mailbox = R.string.mailbox;
        public static final int month = R.string.month;
        public static final int not_deduct_point = R.string.not_deduct_point;
        public static final int premium_info = R.string.premium_info;
        public static final int report_dialog_complete = R.string.report_dialog_complete;
        public static final int report_reason_detail = R.string.report_reason_detail;
        public static final int sended_feedback = R.string.sended_feedback;
        public static final int stranger_in = R.string.stranger_in;
        public static final int stranger_out = R.string.stranger_out;
        public static final int subscribe_expired_time = R.string.subscribe_expired_time;
        public static final int subscribe_renew_time = R.string.subscribe_renew_time;
        public static final int video_message = R.string.video_message;
        public static final int voice_message = R.string.voice_message;
        public static final int voicetalk = R.string.voicetalk;
    }

    public static final class ColorIds {
        public static final int blue20 = R.color.blue20;
        public static final int blue50 = R.color.blue50;
        public static final int colorAccent = R.color.colorAccent;
        public static final int red20 = R.color.red20;
        public static final int red50 = R.color.red50;
    }

    public static final class LayoutIds {
        public static final int activity_auto_greeting_message = R.layout.activity_auto_greeting_message;
        public static final int activity_message = R.layout.activity_message;
        public static final int activity_premium = R.layout.activity_premium;
        public static final int dialog_add_auto_greeting = R.layout.dialog_add_auto_greeting;
        public static final int dialog_feedback = R.layout.dialog_feedback;
        public static final int row_auto_greeting_message = R.layout.row_auto_greeting_message;
        public static final int row_message = R.layout.row_message;
        public static final int dialog_report = R.layout.dialog_report;
    }

    public static final class MenuIds {
        public static final int menu_message = R.menu.menu_message;
    }

    public static final class ViewIds {
        public static final int action_ban = R.id.action_ban;
        public static final int action_delete = R.id.action_delete;
        public static final int buttonCancel = R.id.buttonCancel;
        public static final int buttonConfirm = R.id.buttonConfirm;
        public static final int buttonSubscribePremium = R.id.buttonSubscribePremium;
        public static final int editTextAutoGreetingMessage = R.id.editTextAutoGreetingMessage;
        public static final int editTextFeedback = R.id.editTextFeedback;
        public static final int fabAddAutoGreetingMessage = R.id.fabAddAutoGreetingMessage;
        public static final int layoutPremiumSubscriptionInfo = R.id.layoutPremiumSubscriptionInfo;
        public static final int recyclerViewAutoGreetingMessage = R.id.recyclerViewAutoGreetingMessage;
        public static final int switchAutoGreetingMessage = R.id.switchAutoGreetingMessage;
        public static final int textViewMessage = R.id.textViewMessage;
        public static final int textViewPremiumBenefit = R.id.textViewPremiumBenefit;
        public static final int textViewPremiumExtraDescription = R.id.textViewPremiumExtraDescription;
        public static final int textViewSubscribePrice = R.id.textViewSubscribePrice;
        public static final int fabBulkMessage = R.id.fabBulkMessage;
        public static final int imageViewGender = R.id.imageViewGender;
        public static final int imageViewNaviMore = R.id.imageViewNaviMore;
        public static final int listViewMessage = R.id.listViewMessage;
        public static final int swipeRefreshLayoutMessage = R.id.swipeRefreshLayoutMessage;
        public static final int textViewContent = R.id.textViewContent;
        public static final int textViewCreatedAt = R.id.textViewCreatedAt;
        public static final int textViewNickname = R.id.textViewNickname;
        public static final int buttonReport = R.id.buttonReport;
        public static final int editTextReportReason = R.id.editTextReportReason;
        public static final int radioButtonAdvertise = R.id.radioButtonAdvertise;
        public static final int radioButtonDirect = R.id.radioButtonDirect;
        public static final int radioButtonDoNotWantMeet = R.id.radioButtonDoNotWantMeet;
        public static final int radioButtonFakeGender = R.id.radioButtonFakeGender;
        public static final int radioButtonObscene = R.id.radioButtonObscene;
        public static final int radioGroupReport = R.id.radioGroupReport;
    }
}
