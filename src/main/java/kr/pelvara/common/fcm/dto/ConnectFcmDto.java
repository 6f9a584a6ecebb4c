/*
 * Handles the notice that a matched partner has joined. handle stores the partner's details in
 * UserContext, shows the toast for the gender-preference outcome, and may publish the new balance.
 * It also fetches a matching history when one is given, then runs the base handling.
 * getChatMessage builds the SYSTEM line naming the partner's country.
 */
package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

import kr.pelvara.common.R;
import kr.pelvara.common.Gender;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangedEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.Common;
import kr.pelvara.common.common.UserContext;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.LocaleFormat;
import kr.pelvara.common.util.PurchaseHelper;

public final class ConnectFcmDto extends AbstractFcmDto {
    private final long userId;

    public final long getUserId() {
        return this.userId;
    }

    private final String clientType;

    public final String getClientType() {
        return this.clientType;
    }

    private final String countryCode;

    public final String getCountryCode() {
        return this.countryCode;
    }

    private final String nickname;

    public final String getNickname() {
        return this.nickname;
    }

    private final Gender gender;

    public final Gender getGender() {
        return this.gender;
    }

    /**
     * This is the balance after the match. It is published only when preferGenderResult is
     * SUCCESS.
     */
    private final int remainPoint;
    private final PreferGenderResult preferGenderResult;

    private final String avatarLink;
    /**
     * Zero means there is no history to fetch; any other value triggers the request in handle.
     */
    private final long matchingHistoryId;

    public ConnectFcmDto(long userId, String clientType, String countryCode, String nickname, Gender gender, int remainPoint, PreferGenderResult preferGenderResult, String avatarLink, long matchingHistoryId) {
        super();
        this.userId = userId;
        this.clientType = clientType;
        this.countryCode = countryCode;
        this.nickname = nickname;
        this.gender = gender;
        this.remainPoint = remainPoint;
        this.preferGenderResult = preferGenderResult;
        this.avatarLink = avatarLink;
        this.matchingHistoryId = matchingHistoryId;
    }

    /**
     * UserContext is written first, so the later steps and the base handling see the new partner.
     * gender and preferGenderResult must be non-null, because methods are called on both. For
     * example, SUCCESS with remainPoint 40 and matchingHistoryId 0 shows the deduct toast, posts
     * PointChangedEvent(40) and skips the request.
     */
    @Override
    public void handle(Context context, Intent intent) {
        UserContext.setOtherUserId(this.userId);
        UserContext.setOtherNickname(this.nickname);
        UserContext.setOtherToken(this.getFromToken());
        UserContext.setOtherClientType(this.clientType);
        UserContext.setOtherGender(this.gender.name());
        UserContext.setOtherAvatarLink(avatarLink);
        preferGenderResult.showToast();

        if (this.preferGenderResult == PreferGenderResult.SUCCESS) {
            EventBus.getInstance().post(new PointChangedEvent(remainPoint));
        }
        if(matchingHistoryId != 0L) {
            // Any failure while building or sending the history request is printed and swallowed,
            // so super.handle still runs.
            try {
                PurchaseHelper.purchase(ApiClient.getService().getMatchingHistory(matchingHistoryId), context, null, null, 6, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.handle(context, intent);
    }

    @Override
    public Message getChatMessage() {
        // The format receives the country name looked up from countryCode, not the raw code, as
        // its single argument.
        String messageFormat = Common.getString(R.string.stranger_in);
        String countryName = LocaleFormat.getCountryName(countryCode);
        String message = String.format(messageFormat, countryName);
        Message.MessageType messageType = Message.MessageType.SYSTEM;
        Date date = new Date();
        Message chatMessage = new Message(message, messageType, null, date, false, false, false, null, 0L, null, 1012, null);
        return chatMessage;
    }


    /**
     * Each outcome supplies its own showToast, and NONE shows nothing.
     */
    public enum PreferGenderResult {
        SUCCESS() {
            @Override
            public void showToast() {
                // Posting through a main-looper Handler creates the Toast on the main thread even
                // when handle runs on a background thread.
                new Handler(Looper.getMainLooper()).post(DeductPointToast.INSTANCE); }
        },
        FAILURE() {
            @Override
            public void showToast() {
                new Handler(Looper.getMainLooper()).post(NotDeductPointToast.INSTANCE); }
        },
        NONE() {
            @Override
            public void showToast() {

            }
        };

        public abstract void showToast();
    }

}
