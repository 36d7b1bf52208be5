/*
 * Inflates fragment_second as this fragment's view without attaching it to the container, then
 * wires button_second to a ClickHandler that receives this fragment.
 */
package evp.android.books;

import app.callbacks.ClickHandler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SecondFragment extends Fragment {

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_second, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    // Done here rather than in onCreateView so the lookup runs on the view that was just inflated.
    view.findViewById(R.id.button_second).setOnClickListener(new ClickHandler(1, this));
  }
}
