/*
 * Drives MainActivity under Robolectric through AppHost.start, which runs the activity's full
 * setup and records its controller so that the @After step can tear it down. Each test clicks a
 * view, drains the main looper so the work the click queued runs, and then reads the result from
 * the NavController or the view tree. The last test only needs a Context, so it builds the
 * activity without running its setup.
 */
package evp.android.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.callbacks.SnackbarClickListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The fragments and the snackbar button in their host activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {

    @After
    public void finish() {
        // AppHost.finish destroys any started activity that is still alive, resets the default
        // night mode and stops the engine, so none of it carries into the next test.
        AppHost.finish();
    }

    @Test
    public void buttonsNavigateBetweenTheFragments() {
        MainActivity activity = AppHost.start(MainActivity.class).get();
        NavController navigation = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.FirstFragment, navigation.getCurrentDestination().getId());

        activity.findViewById(R.id.button_first).performClick();
        // Runs what the click queued on the main looper before the destination is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.SecondFragment, navigation.getCurrentDestination().getId());

        activity.findViewById(R.id.button_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.FirstFragment, navigation.getCurrentDestination().getId());
    }

    @Test
    public void snackbarButtonShowsTheMessageWithoutAction() {
        MainActivity activity = AppHost.start(MainActivity.class).get();
        activity.findViewById(R.id.snackbar_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The snackbar's views come from the Material library's own layout, so their ids live in
        // that library's R class, not the app's.
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Replace with your own action", message.getText().toString());
        // A GONE action view shows that the listener made the snackbar without an action.
        assertEquals(View.GONE, activity.findViewById(com.google.android.material.R.id.snackbar_action).getVisibility());
    }

    @Test
    public void viewWithoutSuitableParentThrows() {
        // The bare View has no parent, so the listener has no suitable parent to show a snackbar
        // in; the test expects this to come out as IllegalArgumentException.
        View lone = new View(Robolectric.buildActivity(MainActivity.class).get());
        assertThrows(IllegalArgumentException.class, () -> new SnackbarClickListener().onClick(lone));
    }
}
