/*
 * Builds the app's views in code: a dark vertical page with a title, text rows, buttons, a
 * horizontally scrolling toolbar row, a one-line text input dialog and an error dialog. text,
 * button and toolbar add the new view to the given parent before returning it. Callers keep the
 * return value only when they need to change the view later.
 */
package al.meshyandi;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    /**
     * Callback for input, which receives the trimmed text.
     */
    interface Value {
        void accept(String value);
    }

    static LinearLayout root(Activity activity, String title) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF101923);
        root.setPadding(12, 12, 12, 12);
        // Padding is recomputed as the system window insets plus the 12-pixel margin. Returning
        // the consumed insets stops them from being passed on.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft() + 12,
                    insets.getSystemWindowInsetTop() + 12,
                    insets.getSystemWindowInsetRight() + 12,
                    insets.getSystemWindowInsetBottom() + 12);
            return insets.consumeSystemWindowInsets();
        });
        // Added through text, so the heading is the first child of root.
        TextView heading = text(activity, root, title);
        heading.setTextSize(22);
        heading.setTextColor(0xFF58E5BD);
        return root;
    }

    static TextView text(Activity activity, LinearLayout parent, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xFFEEEEEE);
        view.setPadding(8, 8, 8, 8);
        parent.addView(view);
        return view;
    }

    static Button button(Activity activity, LinearLayout parent,
                         String label,
                         Runnable click) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        parent.addView(button);
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Returns the inner row rather than the scroller, so views added to it scroll sideways when
     * they overflow.
     */
    static LinearLayout toolbar(Activity activity, LinearLayout parent) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        LinearLayout row = new LinearLayout(activity);
        scroller.addView(row);
        parent.addView(scroller);
        return row;
    }

    static void input(Activity activity, String title,
                      String current, Value value) {
        EditText editor = new EditText(activity);
        editor.setText(current);
        editor.setSingleLine(true);
        // Cancel does nothing; OK passes the trimmed text, which can be empty.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(editor)
                .setNegativeButton("Anulo", null)
                .setPositiveButton("OK", (dialog, which) -> value
                        .accept(editor.getText().toString().trim()))
                .show();
    }

    static void error(Activity activity, Exception error) {
        // The error is dropped when the activity is finishing or destroyed. Otherwise the message
        // is shown, falling back to toString when the exception has none.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            new AlertDialog.Builder(activity)
                    .setMessage(error.getMessage() == null
                            ? error.toString()
                            : error.getMessage())
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}
