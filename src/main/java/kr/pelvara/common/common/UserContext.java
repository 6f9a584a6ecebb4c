/*
 * Keeps this user's id and the current partner's details in static fields behind plain getters and
 * setters, so every screen in the process shares one copy. Only the install key is persisted,
 * through PrefStore; the other fields start empty on each process start.
 */
package kr.pelvara.common.common;

import java.util.Locale;
import java.util.UUID;

import kr.pelvara.common.util.PrefStore;

/**
 * What the app knows of this user and of the current partner (the stranger or the friend of the
 * open room).
 */
public final class UserContext {
    private static Long userId;
    private static Long otherUserId;
    private static String otherToken;
    private static String otherNickname;
    private static String otherClientType;
    private static String otherGender;
    private static String otherAvatarLink;
    /**
     * Null stands for the random chat, which is the case MessageDao.save stores with a null room.
     */
    private static Long roomId;

    public static Long getUserId() {
        return userId;
    }

    public static Long getOtherUserId() {
        return otherUserId;
    }

    public static void setOtherUserId(Long value) {
        otherUserId = value;
    }

    public static String getOtherToken() {
        return otherToken;
    }

    public static void setOtherToken(String value) {
        otherToken = value;
    }

    public static String getOtherNickname() {
        return otherNickname;
    }

    public static void setOtherNickname(String value) {
        otherNickname = value;
    }

    public static String getOtherClientType() {
        return otherClientType;
    }

    public static void setOtherClientType(String value) {
        otherClientType = value;
    }

    public static String getOtherGender() {
        return otherGender;
    }

    public static void setOtherGender(String value) {
        otherGender = value;
    }

    public static String getOtherAvatarLink() {
        return otherAvatarLink;
    }

    public static void setOtherAvatarLink(String value) {
        otherAvatarLink = value;
    }

    public static Long getRoomId() {
        return roomId;
    }

    public static void setRoomId(Long value) {
        roomId = value;
    }

    /**
     * Read from the device default at each call, not stored.
     */
    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * This install's key, made on first use and kept in the preferences.
     */
    public static synchronized String getUniqueKey() {
        // The method is synchronized, so two threads on first use cannot both see null and then
        // store different keys.
        String key = PrefStore.getString("user.unique.key", null);
        if (key == null) {
            // A new random UUID is written before it is returned, so every later call reads back
            // the same key.
            key = UUID.randomUUID().toString();
            PrefStore.putString("user.unique.key", key);
        }
        return key;
    }
}
