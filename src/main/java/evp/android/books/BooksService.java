package evp.android.books;

import common.RequestExecutor;

import app.callbacks.BooksBinder;

import app.webbridge.NotificationConfig;
import app.webbridge.NotificationSettings;
import app.webbridge.NotificationState;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import evp.android.memorial.MemorialBasicService;

/**
 * Service bound by the fullscreen activity. Each bind gets a fresh BooksBinder wrapping this
 * instance.
 */
public class BooksService extends MemorialBasicService
{
	public static final int STATE_IDLE = 0;
		
	public BooksService()
	{
		super();
		
		// Reads the shared notification config once. The same object is kept in this.config and
		// seeds notificationState.messagesShown.
		NotificationConfig config = NotificationSettings.instance.config;
		running = false;
		startTime = 0L;
		handler = new Handler();
		retryCount = 0;
		errorCount = 0;
		bound = false;
		stopping = false;
		notificationState = null;
		queue = new RequestExecutor(7);
		this.config = config;
		NotificationState newState = new NotificationState();
		// Number -1 and timestamp 0 mean nothing has been shown yet.
		newState.number = -1;
		newState.timestamp = 0L;
		newState.messagesShown = config.ongoing;
		notificationState = newState;
	} // constructor
	
	//===============================================================================
	@Override
	public final IBinder onBind(Intent intent)
	{
		return new BooksBinder(this);
	}
}
