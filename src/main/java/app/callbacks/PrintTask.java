/*
 * Runnable that, for kind 0, prints the activity's WebView through the system print service under
 * a job name built from the app name and query; any other kind sets bar colors, reading query as a
 * day flag.
 */
package app.callbacks;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import evp.android.books.MainWebviewActivity;
import evp.android.books.R;

public final class PrintTask implements Runnable {

    public final int kind;
    public final MainWebviewActivity activity;
    public final String query;

    public PrintTask(final MainWebviewActivity activity, final String query, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.query = query;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

                String jobName = activity.getString(R.string.app_name) + " " + query;
                // replaceAll takes a regex, so the dot is escaped to match literally; every dot,
                // including any in the app name, becomes an underscore, so query 3.1 gives 3_1.
                jobName = jobName.replaceAll("\\.", "_");
                PrintDocumentAdapter printDocumentAdapter = activity.webView.createPrintDocumentAdapter(jobName);

                printManager.print(jobName, printDocumentAdapter, new PrintAttributes.Builder().build());
            break;
            default:
                // Only the exact string day passes true; a null or any other query passes false.
                activity.applyBarColors("day".equals(query));
            break;
        }
    } // run

} // class
