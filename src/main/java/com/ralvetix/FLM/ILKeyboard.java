/*
 * Builds a themed dialog holding one EditText. On the send button the typed text is checked
 * against regExp. If it fits, it is typed into the engine character by character; otherwise a
 * second alert shows invalidAlert under the app name. The close button and cancelling dismiss the
 * dialog without sending anything.
 */
package com.ralvetix.FLM;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.ralvetix.Beta.R;

/**
 * Text entry for the engine: an alert with one text field. Text matching the pattern reaches
 * the engine as key presses; other text shows the invalid alert and sends nothing.
 */
public class ILKeyboard {

    private final MainActivity activity;

    public ILKeyboard(MainActivity activity) {
        this.activity = activity;
    }

    public void showKeyboardAlert(String sendLabel, String closeLabel, final String regExp,
            final String invalidAlert) {
        // The dialog theme wrapper gives both the text field and the alert the dialog look.
        ContextThemeWrapper context = new ContextThemeWrapper(activity,
                R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        final EditText text = new EditText(context);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(text);
        alert.setCancelable(true);
        alert.setPositiveButton(sendLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String s = text.getText().toString();
                // String.matches needs the whole text to fit: with [a-z]+, both ab1 and the empty
                // text fail.
                if (!s.matches(regExp)) {
                    activity.showAlert(activity.getString(R.string.app_name), invalidAlert, null);
                    return;
                }
                for (int i = 0; i < s.length(); i++) {
                    // Each character goes as a press then a release with key code 0, so abc makes
                    // six calls.
                    MainActivity.nativeKeyPress(0, s.charAt(i), true);
                    MainActivity.nativeKeyPress(0, s.charAt(i), false);
                }
            }
        });
        alert.setNegativeButton(closeLabel, null);
        MainActivity.showDialogImmersive(alert.create(), activity);
    }
}
