/*
 * Inflates fragment_first without attaching it to the container, since the fragment manager
 * attaches the returned view, and then wires button_first once that view exists.
 */
package evp.android.books;

import app.callbacks.ClickHandler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FirstFragment extends Fragment {

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // onViewCreated runs after onCreateView has returned the inflated view, so button_first
        // can be found here.
        view.findViewById(R.id.button_first).setOnClickListener(new ClickHandler(0, this));
    }
}
