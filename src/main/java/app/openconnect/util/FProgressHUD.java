/*
 * Builds, once in create, a dialog that can't be cancelled, holding a horizontal progress bar
 * above a text label. The chained setters return this, so a caller can style and label it before
 * show. Progress and maximum go straight to the bar, while show, isShowing and dismiss pass
 * through to the dialog, which only dismiss closes.
 */
package app.openconnect.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A progress overlay: a dialog that can't be cancelled, with a label and a determinate progress. */
public class FProgressHUD {
    public enum Style {
        PIE_DETERMINATE
    }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView labelView;

    private FProgressHUD(Context context) {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        labelView = new TextView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding here is in pixels, not density-independent units.
        layout.setPadding(48, 48, 48, 48);
        layout.addView(progressBar);
        layout.addView(labelView);
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(layout);
    }

    public static FProgressHUD create(Context context) {
        return new FProgressHUD(context);
    }

    /** The pie style is the only one: a determinate progress bar. */
    public FProgressHUD setStyle(Style style) {
        // A determinate bar is what lets setMaxProgress and setProgress show a fill; the style
        // argument isn't read.
        progressBar.setIndeterminate(false);
        return this;
    }

    public FProgressHUD setLabel(String label) {
        labelView.setText(label);
        return this;
    }

    public void setMaxProgress(int maxProgress) {
        progressBar.setMax(maxProgress);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
