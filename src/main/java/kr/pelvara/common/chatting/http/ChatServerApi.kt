/*
 * Retrofit declarations for the chat server's endpoints; each method builds one HTTP request from
 * its annotations. Completable methods report only success or failure and drop any body.
 * Observable ones emit the parsed body once and then complete. Retrofit leaves out query values
 * passed as null, so a null userId sends no userId parameter. Uploads are multipart: token and
 * clientType go as text parts, the file as its own part, and sizes and userId go in the query
 * string.
 */
package kr.pelvara.common.chatting.http

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import kr.pelvara.common.message.MessageDto
import kr.pelvara.common.ranchatuser.PointPriceDto
import kr.pelvara.common.ranchatuser.RanchatUserDto
import kr.pelvara.common.room.RoomCountDto
import kr.pelvara.common.room.RoomDto
import kr.pelvara.common.payment.PurchaseRequest
import kr.pelvara.common.payment.SkuItemDto
import kr.pelvara.common.payment.SubscribeDto
import kr.pelvara.common.setting.premium.SubscribeBenefitDto
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The chat server's API. The server knows the caller by the USER-UNIQUE-KEY header; what is sent
 * to the partner reaches them as a push.
 */
interface ChatServerApi {
    /**
     * Waits for a stranger; both sides get a CONNECT push when matched.
     */
    @POST("chat/match")
    fun match(): Completable

    /**
     * Both ids are optional query values; a null one is left out of the URL.
     */
    @POST("chat/exit")
    fun exit(@Query("otherUserId") otherUserId: Long?, @Query("userId") userId: Long?): Completable

    /**
     * The TypingForm is the request body, written by the converter that Retrofit is built with.
     */
    @POST("chat/typing")
    fun sendTyping(@Body form: TypingForm): Completable

    /**
     * The ChatForm becomes the request body and names the partner by token and client type.
     */
    @POST("chat/message")
    fun sendChat(@Body form: ChatForm): Completable

    /**
     * The form's callId names the call that the invite message carries.
     */
    @POST("chat/facetalk")
    fun sendFaceTalk(@Body form: FaceTalkForm): Completable

    /**
     * Same shape as sendFaceTalk, with a VoiceTalkForm body.
     */
    @POST("chat/voicetalk")
    fun sendVoiceTalk(@Body form: VoiceTalkForm): Completable

    /**
     * The audio part carries its own file name and content; token and clientType are plain text
     * parts.
     */
    @Multipart
    @POST("chat/audio")
    fun sendAudio(
        @Part("token") token: RequestBody,
        @Part audio: MultipartBody.Part,
        @Part("clientType") clientType: RequestBody,
        @Query("userId") userId: Long?
    ): Completable

    /**
     * Like sendAudio, with a second part for the thumbnail; width and height are query values.
     */
    @Multipart
    @POST("chat/video")
    fun sendVideo(
        @Part("token") token: RequestBody,
        @Part video: MultipartBody.Part,
        @Part thumbImage: MultipartBody.Part,
        @Query("width") width: Int,
        @Query("height") height: Int,
        @Part("clientType") clientType: RequestBody,
        @Query("userId") userId: Long?
    ): Completable

    /**
     * Width and height go in the query, beside the single image part.
     */
    @Multipart
    @POST("chat/image")
    fun sendImage(
        @Part("token") token: RequestBody,
        @Part image: MultipartBody.Part,
        @Query("width") width: Int,
        @Query("height") height: Int,
        @Part("clientType") clientType: RequestBody,
        @Query("userId") userId: Long?
    ): Completable

    /**
     * Like sendImage, with a message id placed in the URL path.
     */
    @Multipart
    @POST("chat/image/{messageId}")
    fun sendImageWithMessageId(
        @Part("token") token: RequestBody,
        @Part image: MultipartBody.Part,
        @Path("messageId") messageId: Long,
        @Query("width") width: Int,
        @Query("height") height: Int,
        @Part("clientType") clientType: RequestBody,
        @Query("userId") userId: Long?
    ): Completable

    @GET("users/me")
    fun getUser(): Observable<RanchatUserDto>

    @GET("points/prices")
    fun pointsObservable(): Observable<PointPriceDto>

    /**
     * Form-encoded, sending targetId and point as fields.
     */
    @FormUrlEncoded
    @POST("points/transfer")
    fun transferPoint(@Field("targetId") targetId: Long, @Field("point") point: Int): Completable

    /**
     * Completable, so only the status of the call matters; the id goes in the path.
     */
    @GET("matching-histories/{id}")
    fun getMatchingHistory(@Path("id") id: Long): Completable

    /**
     * The user's friend rooms, each with the friend's data.
     */
    @GET("rooms")
    fun getRooms(): Observable<List<RoomDto>>

    @GET("rooms/count")
    fun getRoomCount(): Observable<RoomCountDto>

    /**
     * Answers the points left after adding the room.
     */
    @POST("rooms")
    fun addRoom(@Query("userId") userId: Long): Observable<Int>

    /**
     * No body; the room id in the path is the whole request.
     */
    @PUT("rooms/{roomId}/allow")
    fun allowRoom(@Path("roomId") roomId: Long): Completable

    /**
     * Same form as allowRoom, on the deny path.
     */
    @PUT("rooms/{roomId}/deny")
    fun denyRoom(@Path("roomId") roomId: Long): Completable

    /**
     * Form-encoded; type and reason go as free-form strings.
     */
    @FormUrlEncoded
    @POST("reports")
    fun reportUser(
        @Field("targetId") targetId: Long,
        @Field("type") type: String,
        @Field("reason") reason: String
    ): Completable

    @FormUrlEncoded
    @POST("feedback")
    fun sendFeedback(@Field("content") text: String): Completable

    @GET("messages")
    fun getMessageList(): Observable<List<MessageDto>>

    /**
     * Answers the mailbox without the deleted mail.
     */
    @DELETE("messages/{messageId}")
    fun deleteMessage(@Path("messageId") messageId: Long): Observable<List<MessageDto>>

    /**
     * Sends receiverId and content as form fields, one mail per call.
     */
    @FormUrlEncoded
    @POST("messages")
    fun sendMail(@Field("receiverId") receiverId: Long, @Field("content") content: String): Completable

    /**
     * Sends one mail to many users.
     */
    @FormUrlEncoded
    @POST("messages/bulk")
    fun sendBulkMail(@Field("content") content: String): Completable

    /**
     * The user's id in the path is the whole request.
     */
    @POST("users/{userId}/ban")
    fun banUser(@Path("userId") userId: Long): Completable

    /**
     * The products for sale; their store prices are filled in by the app.
     */
    @GET("payment/products")
    fun getProducts(): Observable<List<SkuItemDto>>

    /**
     * The PurchaseRequest is written as the request body.
     */
    @POST("payment/purchase")
    fun sendPurchase(@Body request: PurchaseRequest): Completable

    /**
     * Emits one SubscribeDto, parsed from the response.
     */
    @GET("subscribe")
    fun getSubscribe(): Observable<SubscribeDto>

    @GET("subscribe/benefit")
    fun getSubscribeBenefit(): Observable<SubscribeBenefitDto>
}
