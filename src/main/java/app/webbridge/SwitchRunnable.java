/*
 * Runnable that performs one of several deferred tasks, chosen by kind. Kind 0 advances a books
 * widget's update countdown. Kind 2 schedules a delayed profile write on the main looper. Kind 3
 * shows a date-format error on a text field. Every other kind delivers a font to a callback. The
 * constructor only stores its arguments; all casting and work happen in run().
 */
package app.webbridge;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.res.ResourcesCompat;
import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.google.android.material.R;
import com.google.android.material.datepicker.DateTextWatcher;
import com.google.android.material.datepicker.UtcToday;
import com.google.android.material.textfield.TextInputLayout;

import evp.android.memorial.BooksAppWidget;

import java.util.Date;
import java.util.Random;

/**
 * kind picks the task; target and argument must have the types its case casts to, or
 * ClassCastException.
 */
public final class SwitchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public SwitchRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    // kind selects which deferred task this runnable performs
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BooksAppWidget booksAppWidget = (BooksAppWidget) this.target;
                booksAppWidget.getClass();
                // argument must be a WidgetScheduleState; its countdown drops by one on each run.
                WidgetScheduleState widgetScheduleState = (WidgetScheduleState) this.argument;
                // Once the countdown reaches 0 or below, widgets are cleared and the countdown is
                // restarted at 7 before scheduleUpdate(false).
                int countdown = widgetScheduleState.countdown - 1;
                widgetScheduleState.countdown = countdown;
                if (countdown <= 0) {
                    widgetScheduleState.widgets.clear();
                    // The restart writes 7 into the state returned by getState(), which is reached
                    // separately from the argument that was just decremented.
                    WidgetScheduleState state = booksAppWidget.getState();
                    state.countdown = 7;
                    booksAppWidget.scheduleUpdate(false);
                }
                // scheduleUpdate(true) runs on every pass, including right after the expiry call.
                booksAppWidget.scheduleUpdate(true);
                return;
            case 2:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
                // Only makes a null target throw; the initializer is not used further.
                profileInstallerInitializer.getClass();
                Handler handler;
                // From API 28 the main-looper handler is made async through Handler.createAsync; older
                // versions use a plain Handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = Handler.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // max(1000, 1) is 1000, so nextInt yields 0 to 999 and the write is posted 5000 to
                // 5999 ms later.
                int delayBound = Math.max(1000, 1);
                int randomDelay = new Random().nextInt(delayBound);
                // argument must be the Context handed to writeProfile.
                handler.postDelayed(() -> ProfileInstaller.writeProfile((Context) this.argument), randomDelay + 5000);
                return;
            case 3:
                Object[] formatArgs = new Object[1];
                DateTextWatcher dateValidator = (DateTextWatcher) this.target;
                TextInputLayout textInputLayout = dateValidator.textInputLayout;
                Context layoutContext = textInputLayout.getContext();
                String errorTitle = layoutContext.getString(R.string.mtrl_picker_invalid_format);
                // Spaces become char 160, the no-break space, so the pattern and the example do
                // not wrap inside the error.
                String formatHint = String.format(layoutContext.getString(R.string.mtrl_picker_invalid_format_use), ((String) this.argument).replace(' ', (char) 160));
                String exampleTemplate = layoutContext.getString(R.string.mtrl_picker_invalid_format_example);
                // The example is today's UTC calendar date in the validator's own format.
                Date date = new Date(UtcToday.getTodayCalendar().getTimeInMillis());
                formatArgs[0] = dateValidator.dateFormat.format(date).replace(' ', (char) 160);
                // The error reads as three lines: the title, the expected pattern and the example.
                textInputLayout.setError(errorTitle + "\n" + formatHint + "\n" + String.format(exampleTemplate, formatArgs));
                // onInvalidDate runs only after the error has been set.
                dateValidator.onInvalidDate();
                return;
            // Kind 1 and every value other than 0, 2 and 3 land here; target must be a
            // FontCallback and argument the Typeface.
            default:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                return;
        }
    }
}
