/*
 * Reports root access when any of four fixed su or Superuser paths exists, checking the paths
 * again on every read.
 */
package kr.pelvara.common.util

import java.io.File

object RootDetector {
    private val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk")

    val isRooted: Boolean
        get() = suPaths.any { File(it).exists() }
}
