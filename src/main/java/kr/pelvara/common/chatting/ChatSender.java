/*
 * Sends chat content to the chat server for the current user: text, typing notices, exit notices,
 * face-talk and voice-talk call ids, images, audio and video. Each content send first checks
 * through ensureChatAvailable that UserContext holds a partner token. If there is none, it marks
 * the Message failed and runs onError at once. Otherwise it builds a form or multipart request
 * from the Message and UserContext, obtains the Retrofit API through getServerApi, and passes the
 * call with a pair of callback objects to PurchaseHelper.subscribe. Those callbacks update the
 * Message's sending, failed and date fields, and on success save it through MessageDao,
 * conditionally for text chats.
 */
package kr.pelvara.common.chatting;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.rxjava3.core.Completable;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.http.ChatForm;
import kr.pelvara.common.chatting.http.ChatServerApi;
import kr.pelvara.common.chatting.http.FaceTalkForm;
import kr.pelvara.common.chatting.http.TypingForm;
import kr.pelvara.common.chatting.http.VoiceTalkForm;
import kr.pelvara.common.common.UserContext;
import kr.pelvara.common.util.FileUtil;
import kr.pelvara.common.util.PurchaseHelper;
import kr.pelvara.common.util.StringDefaults;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.photo.MediaEntity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public final class ChatSender {
    /**
     * Single shared instance; the private constructor stops other code from creating more, and
     * ImageUploadCall reaches the API through it.
     */
    public static final ChatSender instance = new ChatSender();

    /**
     * Holds the last API obtained; getServerApi overwrites it on every call rather than reusing
     * it.
     */
    private static ChatServerApi chattingServerApi;

    private ChatSender() {

    }

    /**
     * Fetches the chatting API from RetrofitManager on every call, so each send uses whatever
     * RetrofitManager returns at that moment; synchronized serializes the write to the static
     * field.
     */
    private synchronized ChatServerApi getServerApi() {
        chattingServerApi = RetrofitManager.INSTANCE.getChattingServerApi();
        return chattingServerApi;
    }

    /**
     * Static bridge to the private getServerApi, used by ImageUploadCall, which lives outside this
     * class.
     */
    public static final ChatServerApi serverApiOf(ChatSender sender) {
        return sender.getServerApi();
    }

    public final void sendExit(Context context) {

        // Calls the exit endpoint with the other user's id first and the current user's id second;
        // there is no partner-token check and no callback.
        PurchaseHelper.subscribeWithDefaults(getServerApi().exit(UserContext.getOtherUserId(), UserContext.getUserId()), context, null, null, 6, null);
    }

    public final void sendTyping(Context context, String message) {
        // Only a null partner token skips the typing notice; an empty one is still sent, no
        // warning dialog is shown, and the result is not reported back.
        if(UserContext.getOtherToken() != null) {
            PurchaseHelper.subscribeWithDefaults(instance.getServerApi().sendTyping(new TypingForm(UserContext.getOtherToken(), UserContext.getOtherClientType(), UserContext.getUserId(), UserContext.getOtherUserId(),
                    message)), context, null, null, 6, null);
        }
    }

    /**
     * Sends the message's call id as a face-talk request; a message without a call id makes
     * checkNotNull throw a NullPointerException before any request is made.
     */
    public final void sendFaceTalk(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        // Failure here is reported synchronously: the flags are set and onError runs before the
        // method returns, and the server is never contacted. Every content send below opens the
        // same way.
        if (!ensureChatAvailable(context)) {
            message.setSending(false);
            message.setFailed(true);
            onError.invoke();
            return;
        }
        String callId = message.getCallId();
        Intrinsics.checkNotNull(callId);
        FaceTalkForm faceTalkForm = new FaceTalkForm(UserContext.getOtherToken(), callId, UserContext.getOtherClientType(), UserContext.getUserId());
        PurchaseHelper.subscribe(getServerApi().sendFaceTalk(faceTalkForm), context, new FaceTalkSuccess(message, onSuccess), new FaceTalkError(message, onError));
    }

    /**
     * otherToken and otherClientType may override the partner in UserContext, yet the availability
     * check looks only at the UserContext token, so no explicit recipient can be reached while no
     * partner is set.
     */
    public final void sendChat(Context context, Message message, String otherToken, String otherClientType, Function0<Unit> onSuccess, Function0<Unit> onError) {

        if (!ensureChatAvailable(context)) {
            message.setSending(false);
            message.setFailed(true);
            onError.invoke();
            return;
        }
        // The explicit token goes to StringDefaults.orDefault with the UserContext token as the
        // fallback argument, and the client type is resolved the same way.
        String localOtherToken = StringDefaults.orDefault(otherToken, UserContext.getOtherToken());
        String text = message.getText();
        // A message without text throws here, after the availability check but before any request
        // is built.
        Intrinsics.checkNotNull(text);
        String localOtherClientType = StringDefaults.orDefault(otherClientType, UserContext.getOtherClientType());
        // The user id is only sent along when no explicit recipient token was given
        Long userId = null;
        // Example: otherToken "abc" leaves userId null, and ChatSendSuccess later skips the save;
        // null or "  " sends the current user's id, and the message is saved on success.
        if (otherToken == null || StringsKt.isBlank(otherToken)) {
            userId = UserContext.getUserId();
        }
        ChatForm form = new ChatForm(localOtherToken, text, localOtherClientType, userId);
        // ChatSendSuccess gets the raw otherToken, not the resolved one, so its save decision
        // follows the same null-or-blank test used for userId.
        PurchaseHelper.subscribe(getServerApi().sendChat(form), context, new ChatSendSuccess(message, onSuccess, otherToken), new ChatSendError(message, onError));
    }

    /**
     * inChat selects the upload that also carries the message id, so the message must have an id
     * in that case.
     */
    public final void sendImage(Context context, Message message, boolean inChat, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!ensureChatAvailable(context)) {
            message.setSending(false);
            message.setFailed(true);
            onError.invoke();
            return;
        }
        MediaEntity entity = message.getMedia();
        Intrinsics.checkNotNull(entity);
        // compose applies ImageUploadCall immediately, so media preparation and request building
        // happen here on the calling thread; the complete() upstream is discarded, and only the
        // upload returned by the transformer reaches PurchaseHelper.subscribe.
        Completable imageUpload = Completable.complete().compose(new ImageUploadCall(entity, inChat, message));
        PurchaseHelper.subscribe(imageUpload, context, new ImageSendSuccess(message, onSuccess),
                new ImageSendError(message, onError));
    }

    /**
     * Sends the message's call id as a voice-talk request, with the same call-id requirement as
     * sendFaceTalk.
     */
    public final void sendVoice(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {

        if (!ensureChatAvailable(context)) {
            message.setSending(false);
            message.setFailed(true);
            onError.invoke();
            return;
        }
        String callId = message.getCallId();
        Intrinsics.checkNotNull(callId);
        VoiceTalkForm voiceTalkForm =
                new VoiceTalkForm(UserContext.getOtherToken(),
                        callId, UserContext.getOtherClientType(), UserContext.getUserId());
        PurchaseHelper.subscribe(getServerApi().sendVoiceTalk(voiceTalkForm), context,
                new VoiceSendSuccess(message, onSuccess), new VoiceSendError(message, onError));
    }

    public final void sendAudio(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!ensureChatAvailable(context)) {
            message.setSending(false);
            message.setFailed(true);
            onError.invoke();
            return;
        }
        MediaEntity entity = message.getMedia();
        Intrinsics.checkNotNull(entity);
        String path = entity.getPath();
        File file = new File(path);
        // A RequestBody made from a File reads the file only when OkHttp writes the request, not
        // at this point.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        ChatServerApi chatServerApi = getServerApi();
        RequestBody token = RequestBody.create(MediaType.parse("text/plain"), UserContext.getOtherToken());
        // The file goes up as a multipart part named "audio", with the partner token and client
        // type as plain-text parts and the user id alongside.
        MultipartBody.Part audio = MultipartBody.Part.createFormData("audio", FileUtil.createFileName(file), requestFile);
        RequestBody clientType = RequestBody.create(MediaType.parse("text/plain"), UserContext.getOtherClientType());
        PurchaseHelper.subscribe(chatServerApi.sendAudio(token, audio, clientType, UserContext.getUserId()), context,
                new AudioSendSuccess(message, onSuccess), new AudioSendError(message, onError));
    }

    public final void sendVideo(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!ensureChatAvailable(context)) {
            message.setSending(false);
            message.setFailed(true);
            onError.invoke();
            return;
        }
        MediaEntity  entity = message.getMedia();
        MediaType mediaType = MediaType.parse("multipart/form-data");
        // A message without media fails this check before any body is built from the entity.
        Intrinsics.checkNotNull(entity);
        RequestBody videoFile = RequestBody.create(mediaType, entity.getFile());
        RequestBody thumbFile = RequestBody.create(MediaType.parse("multipart/form-data"),
                entity.getThumbFile());
        ChatServerApi chatServerApi = getServerApi();
        RequestBody token = RequestBody.create(MediaType.parse("text/plain"), UserContext.getOtherToken());
        MultipartBody.Part video = MultipartBody.Part.createFormData("video", FileUtil.createFileName(entity.getFile()), videoFile);
        // The thumbnail goes up as a second part named "thumbImage", next to the "video" part,
        // along with the width and height.
        MultipartBody.Part thumbnail =
                MultipartBody.Part.createFormData("thumbImage", FileUtil.createFileName(entity.getThumbFile()), thumbFile);
        int width = entity.getWidth();
        int height = entity.getHeight();
        RequestBody clientType = RequestBody.create(MediaType.parse("text/plain"), UserContext.getOtherClientType());

        PurchaseHelper.subscribe(chatServerApi.sendVideo(token, video, thumbnail, width, height, clientType, UserContext.getUserId()),
                context, new VideoSendSuccess(message, onSuccess), new VideoSendError(message, onError));
    }

    // Shows a warning dialog and returns false when there is no chat partner to send to
    private final boolean ensureChatAvailable(Context context) {
        String otherToken = UserContext.getOtherToken();
        // Only null or empty counts as missing, so a token made only of spaces passes; the
        // dialog's button has no listener and simply closes it.
        if (otherToken == null || otherToken.length() == 0) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.sendding_warning))
                    .setMessage(context.getString(R.string.stranger_out))
                    .setPositiveButton(context.getString(R.string.confirm), null)
                    .show();
            // On false, the caller marks the message failed and runs onError.
            return false;
        }
        return true;
    }

}
