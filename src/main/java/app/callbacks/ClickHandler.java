package app.callbacks;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.fragment.NavHostFragment;

import evp.android.books.FirstFragment;
import evp.android.books.R;
import evp.android.books.SecondFragment;

import menu.ActionItem;
import mode.ModeHandle;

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
        // Kinds 0 to 4 pick their branches and any other value takes the default branch. The type
        // of target must match the cast for the kind, or a ClassCastException is thrown.
        switch (kind) {
            case 0: // FirstFragment -> SecondFragment
                NavHostFragment.findNavController((FirstFragment) target).i(R.id.action_FirstFragment_to_SecondFragment);
                break;
            case 1: // SecondFragment -> FirstFragment
                NavHostFragment.findNavController((SecondFragment) target).i(R.id.action_SecondFragment_to_FirstFragment);
                break;
            case 2: { // sends the dialog button message
                androidx.appcompat.app.e_2 d = (androidx.appcompat.app.e_2) target;
                Button button = d.f;
                // The message carries what code 1 and d.b and is handled later on d.v's thread,
                // not inside this click.
                d.v.obtainMessage(1, d.b).sendToTarget();
                break;
            }
            case 3: {
                ((ModeHandle) target).finish();
                break;
            }
            case 4: { // Toolbar: collapse the expanded action view
                // When M is null or holds no item, the click does nothing.
                ActionItem expanded = ((Toolbar) target).M == null ? null
                        : ((Toolbar) target).M.b;
                if (expanded != null) expanded.collapseActionView();
                break;
            }
            default: { // date picker: toggle between modes 1 and 2
                com.google.android.material.datepicker.r_2 hp = (com.google.android.material.datepicker.r_2) target;
                // Any a0 other than 1 or 2 is left unchanged.
                if (hp.a0 == 2) hp.J(1);
                else if (hp.a0 == 1) hp.J(2);
                break;
            }
        }
    }
}
