/*
 * Runs one of several unrelated actions, chosen by an int selector, using two objects it carries
 * and casts to whatever that action needs. The actions are: unregistering lifecycle callbacks,
 * storing the activity being recreated, processing a service request, ticking widget countdowns,
 * sending a pending intent, printing the web view, feeding a consumer, stopping an activity by
 * reflection, and delivering a typeface. If the selector is paired with the wrong objects, the
 * task fails only when run, with a ClassCastException.
 */
package app.tasks;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Typeface;
import android.print.PrintAttributes;
import android.print.PrintManager;

import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import app.common.Holder;
import app.recreate.ActivityRecreation;
import app.recreate.RecreationCallbacks;
import app.webbridge.WebViewHolder;
import app.webbridge.WidgetState;

import evp.android.books.FullscreenActivity;
import evp.android.books.R;
import evp.android.memorial.CanvasAppWidget;
import evp.android.memorial.MemorialBasicService;

import org.json.JSONException;

public final class DispatchTask implements Runnable {

	public final Object payload;
	public final Object target;
	public final int kind;

	/**
	 * The boolean is never read; this overload differs from the other only in argument order.
	 */
	public DispatchTask(final Object payload, final Object target, final int kind, boolean ignored) {
		this.kind = kind;
		this.payload = payload;
		this.target = target;
	}

	public DispatchTask(final Object target, final int kind, final Object payload) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	@Override
	public final void run() {

		final var payload = this.payload;
		final var target = this.target;

			switch (kind) {

				case 7: ((Application) target).unregisterActivityLifecycleCallbacks((RecreationCallbacks) payload);
					return;

				case 6: ((RecreationCallbacks) target).recreatingActivity = payload;
					return;

				case 5: {
					final var service = ((MemorialBasicService) ((Holder) payload).value);
					final var request = (String) target;
					try {
						service.processRequest(request);
					}
					catch (JSONException e) {
						final var state = service.notificationState;
						// When the request is not valid JSON, a negative number becomes -2 and
						// gets the current time, while a non-negative number is left unchanged.
						if (state.number < 0) {
							state.number = -2;
							state.timestamp = System.currentTimeMillis();
						}
					}
					return;
				}

				case 4:  {
					final var state = (WidgetState) target;
					final var widget = (CanvasAppWidget) payload;
					// first counter elapsed: clear the cached views and reschedule
					if(--state.countdown <= 0) {
						if (state.widgets != null)
							state.widgets.clear();
						final var widgetState = widget.getState();
						widgetState.countdown = 7;
						widget.scheduleUpdate(false);
					}
					// second counter elapsed: reset it and redraw every placed widget
					if(--state.redrawCountdown <= 0) {
						state.redrawCountdown = 2;
						final var widgetState = widget.getState();
						final var widgetIds = widgetState.widgetIds;
						if (widgetIds != null && widgetIds.length > 0) {
							final var context = widgetState.context;
							final var manager = AppWidgetManager.getInstance(context);
							// Rendering uses ids fetched fresh from the manager, and the cached
							// widgetIds only decide whether any redraw happens.
							final var appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, CanvasAppWidget.class));
							for (int i = 0; i < appWidgetIds.length; ++i) {
								widget.renderWidget(context, manager, appWidgetIds[i]);
							}
						}
					}
					// This reschedules on every tick, even after the scheduleUpdate(false) call
					// above.
					widget.scheduleUpdate(true);
					return;
				}
				case 3:
					// The stage is set to 3 before sending, so it stays set even when send throws
					// CanceledException, which is only printed.
					try {
						(((WebViewHolder) target)).stage = 3;
						((PendingIntent) payload).send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
					return;

				case 2: {
					final var view = (FullscreenActivity) payload;
					final var mgr = (PrintManager) view.getSystemService(Context.PRINT_SERVICE);
					// Every dot becomes an underscore, so with an app name A and target 1.5 the
					// job name is "A 1_5".
					final var jobName = (view.getString(R.string.app_name) + " " + target).replaceAll("[.]", "_");
					mgr.print(jobName, view.webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
					return;
				}

				case 1:
					((Consumer) target).accept(payload);
					return;

				default:
					try {
						// The variant that takes a reason string is used when it was resolved, and
						// otherwise the stop method without a reason.
						if (ActivityRecreation.stopWithReasonMethod != null) {
							ActivityRecreation.stopWithReasonMethod.invoke(target, payload, false, "AppCompat recreation");
						} else {
							ActivityRecreation.stopMethod.invoke(target, payload, false);
						}
					} catch (RuntimeException throwable) {
						// Only a plain RuntimeException whose message starts with "Unable to stop"
						// is rethrown. Subclasses, other messages and every other throwable,
						// including reflection failures, are swallowed.
						if ((throwable.getClass() == RuntimeException.class) && throwable.getMessage() != null
								&& throwable.getMessage().startsWith("Unable to stop")) {
							throw throwable;
						}
					} catch (Throwable throwable) {
						// ignored
					}
					return;

				// Since this case comes last it needs no return, and a null callback in the holder
				// means no typeface is delivered.
				case 0: {
					final var holder = ((Holder) target);
					final var listener = ((FontsContractCompat.FontRequestCallback) holder.value);
					if (listener != null) {
						listener.onTypefaceRetrieved((Typeface) payload);
					}
				}
			}
	}
}
