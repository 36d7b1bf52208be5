package evp.android.books;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.callbacks.SnackbarClickListener;

/**
 * Hosts FirstFragment and SecondFragment in a NavHostFragment, with the snackbar button.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.snackbar_button).setOnClickListener(new SnackbarClickListener());
    }
}
