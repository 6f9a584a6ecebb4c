/*
 * Builds the image upload for ChatSender.sendImage as a CompletableTransformer whose apply
 * discards its upstream and returns the server call instead. The media is prepared first if
 * needed, and its file becomes a multipart part named "image". The partner token, client type, the
 * entity's width and height, and the user id go alongside. The inChat flag chooses between the
 * upload that includes the message id and the one that does not.
 */
package kr.pelvara.common.chatting;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;

import kotlin.jvm.internal.Intrinsics;

import kr.pelvara.common.chatting.http.ChatServerApi;
import kr.pelvara.common.common.UserContext;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.util.FileUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

final class ImageUploadCall implements CompletableTransformer {

    /**
     * The media whose file, width and height are uploaded; apply prepares it in place if it is not
     * prepared yet.
     */
    final MediaEntity entity;
    /**
     * True selects sendImageWithMessageId, which needs the message's id.
     */
    final boolean inChat;
    /**
     * Read only for its id, and only when inChat is true.
     */
    final Message message;

    ImageUploadCall(MediaEntity entity, boolean inChat, Message message) {
        this.entity = entity;
        this.inChat = inChat;
        this.message = message;
    }

    @Override
    public final CompletableSource apply(Completable upstream) {
        Completable imageUpload;
        // Preparation runs on the caller's thread during compose, before the file and dimensions
        // are read below.
        if (!this.entity.isPrepared()) {
            this.entity.prepare();
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), this.entity.getFile());
        if (this.inChat) {
            ChatServerApi chatServerApi = ChatSender.serverApiOf(ChatSender.instance);
            RequestBody token = RequestBody.create(MediaType.parse("text/plain"), UserContext.getOtherToken());
            MultipartBody.Part image = MultipartBody.Part.createFormData("image", FileUtil.createFileName(this.entity.getFile()), requestFile);
            Long id = this.message.getId();
            // A message with no id throws a NullPointerException here, so the in-chat upload
            // requires an id to have been assigned to the message first.
            Intrinsics.checkNotNull(id);
            long messageId = id.longValue();
            int width = this.entity.getWidth();
            int height = this.entity.getHeight();
            RequestBody clientType = RequestBody.create(MediaType.parse("text/plain"), UserContext.getOtherClientType());
            imageUpload = chatServerApi.sendImageWithMessageId(token, image, messageId, width, height, clientType, UserContext.getUserId());
        } else {
            ChatServerApi chatServerApi = ChatSender.serverApiOf(ChatSender.instance);
            RequestBody token = RequestBody.create(MediaType.parse("text/plain"), UserContext.getOtherToken());
            MultipartBody.Part image = MultipartBody.Part.createFormData("image", FileUtil.createFileName(this.entity.getFile()), requestFile);
            int width = this.entity.getWidth();
            int height = this.entity.getHeight();
            RequestBody clientType = RequestBody.create(MediaType.parse("text/plain"), UserContext.getOtherClientType());
            imageUpload = chatServerApi.sendImage(token, image, width, height, clientType, UserContext.getUserId());
        }
        return imageUpload;
    }
}
