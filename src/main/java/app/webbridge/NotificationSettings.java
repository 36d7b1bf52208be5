package app.webbridge;

import android.os.Environment;

import app.support.StringUtil;

import evp.android.books.BooksService;

import java.io.File;

public final class NotificationSettings {
    /**
     * Built once at class load; the later assignments win, leaving importance 1 and ongoing false.
     */
    public static final NotificationSettings instance;
    public NotificationConfig config;

    static {
        NotificationSettings settings = new NotificationSettings();
        NotificationConfig config_ = new NotificationConfig();
        config_.storageDir = "";
        config_.importance = 0;
        config_.ongoing = true;
        config_.notificationId = 50024;
        config_.serviceClass = BooksService.class;
        config_.title = "Книги";
        config_.channelName = "Books Service Channel";
        config_.channelId = "books_svc_chnl";
        // Called with null, so the default path is returned and no directory is created.
        config_.storageDir = resolveStorageDir(null);
        config_.importance = 1;
        config_.ongoing = false;
        settings.config = config_;
        instance = settings;
    }

    /**
     * Appends "/evp/Books_FG/" to the base; directories are created only when a base is given
     * explicitly and missing.
     */
    public static String resolveStorageDir(String storageDir) {
        String path;
        String base;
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
        if (storageDir != null && !file.exists()) {
            file.mkdirs();
        }
        return path;
    }
}
