/*
 * Builds one process-wide notification configuration in a static initializer and exposes it
 * through instance. resolveStorageDir appends a fixed subdirectory to a base path. With a null
 * argument, that base is external storage when it is mounted and the data directory otherwise;
 * with a non-null argument, the argument itself is the base.
 */
package app.webbridge;

import android.os.Environment;

import app.support.StringUtil;

import evp.android.books.BooksService;

import java.io.File;

public final class NotificationSettings {
    public static final NotificationSettings instance;
    public NotificationConfig config;

    static {
        NotificationSettings settings = new NotificationSettings();
        NotificationConfig config = new NotificationConfig();
        config.storageDir = "";
        config.importance = 0;
        config.ongoing = true;
        config.notificationId = 50024;
        config.serviceClass = BooksService.class;
        config.title = "Книги";
        config.channelName = "Books Service Channel";
        config.channelId = "books_svc_chnl";
        // Later assignments win, so the published config holds the resolved path, importance 1 and
        // ongoing false.
        config.storageDir = resolveStorageDir(null);
        config.importance = 1;
        config.ongoing = false;
        settings.config = config;
        instance = settings;
    }

    public static String resolveStorageDir(String storageDir) {
        String path;
        String base;
        // With null, the base follows the mount state; for example, external storage at
        // /storage/emulated/0 gives /storage/emulated/0/evp/Books_FG/.
        if (storageDir == null) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                base = Environment.getDataDirectory().toString() + "/evp.android.books";
                path = StringUtil.concat(base, "/evp/Books_FG/");
            } else {
                base = Environment.getExternalStorageDirectory().toString();
                path = StringUtil.concat(base, "/evp/Books_FG/");
            }
        } else {
            path = StringUtil.concat(storageDir, "/evp/Books_FG/");
        }
        File file = new File(path);
        // Directories are created only under a caller-supplied base; in the null case the path is
        // returned without any file-system check.
        if (storageDir != null && !file.exists()) {
            file.mkdirs();
        }
        return path;
    }
}
