package app.callbacks;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.fragment.NavHostFragment;

import evp.android.books.FirstFragment;
import evp.android.books.R;
import evp.android.books.SecondFragment;

import androidx.appcompat.view.ActionMode;

/**
 * Click listener shared by several views; {@code kind} selects the branch
 * and {@code target} is the object the branch works on.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        // Kinds 0, 1, 3 and 4 pick their branches and any other value does nothing. The type
        // of target must match the cast for the kind, or a ClassCastException is thrown.
        switch (kind) {
            case 0: // FirstFragment -> SecondFragment
                NavHostFragment.findNavController((FirstFragment) target).navigate(R.id.action_FirstFragment_to_SecondFragment);
                break;
            case 1: // SecondFragment -> FirstFragment
                NavHostFragment.findNavController((SecondFragment) target).navigate(R.id.action_SecondFragment_to_FirstFragment);
                break;
            case 3: {
                ((ActionMode) target).finish();
                break;
            }
            case 4: { // Toolbar: collapse the expanded action view
                ((Toolbar) target).collapseActionView();
                break;
            }
        }
    }
}
