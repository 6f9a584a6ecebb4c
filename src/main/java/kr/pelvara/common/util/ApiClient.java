/*
 * Returns the chat server API from RetrofitManager on each call, giving Java and Kotlin callers
 * one short entry point.
 */
package kr.pelvara.common.util;

import kr.pelvara.common.chatting.http.ChatServerApi;
import kr.pelvara.common.http.RetrofitManager;

public final class ApiClient {
    public static ChatServerApi getService() {
        return RetrofitManager.INSTANCE.getChattingServerApi();
    }
}
