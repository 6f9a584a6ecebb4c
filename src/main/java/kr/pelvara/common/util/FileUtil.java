/*
 * Creates each file with createTempFile in one of three folders, making the folder on demand. The
 * latest image and video stay in static fields until clear empties the folders and resets both.
 */
package kr.pelvara.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import kr.pelvara.common.common.App;

/**
 * Files the chat records or captures, under the app's files folder (shared through the
 * FileProvider). The last captured image and video are kept for the capture's result.
 */
public final class FileUtil {
    private static final String[] FOLDERS = {"images", "videos", "audio"};
    private static File image;
    private static File video;

    private static File folder(String name) {
        File folder = new File(App.getContext().getFilesDir(), name);
        // Runs on every access, so a deleted folder is made again; the result of mkdirs is not
        // needed.
        folder.mkdirs();
        return folder;
    }

    private static File newFile(String folder, String suffix) {
        try {
            // Each call gets a new file named "chat", a random part and the suffix. An IOException
            // is rethrown unchecked.
            return File.createTempFile("chat", suffix, folder(folder));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static File createImageFile() {
        // Replaces the remembered image, so getImageFile returns only the latest one.
        image = newFile("images", ".jpg");
        return image;
    }

    public static File getImageFile() {
        return image;
    }

    public static void prepareVideoDir() {
        folder("videos");
    }

    public static File createVideoFile() {
        video = newFile("videos", ".mp4");
        return video;
    }

    /**
     * Null when the camera recorded nothing.
     */
    public static File getVideoFile() {
        // An existing but empty file also gives null.
        return video != null && video.length() > 0 ? video : null;
    }

    public static File createAudioFile() {
        // Audio files are not remembered; the caller keeps the returned file.
        return newFile("audio", ".m4a");
    }

    public static void clear() {
        for (String name : FOLDERS) {
            File[] files = folder(name).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only files directly inside the three folders are removed, and a failed
                    // delete is ignored.
                    file.delete();
                }
            }
        }
        image = null;
        video = null;
    }

    public static String createFileName(File file) {
        return file.getName();
    }
}
