/*
 * Dialog click handler whose click does nothing; the service passed to the constructor is not
 * kept.
 */
package app.compass.widget;

import android.content.DialogInterface;

import ru.norrirel.compasswidget.CompassService;

public class NoOpDialogListener implements android.content.DialogInterface.OnClickListener {
    public NoOpDialogListener(CompassService compassService) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
