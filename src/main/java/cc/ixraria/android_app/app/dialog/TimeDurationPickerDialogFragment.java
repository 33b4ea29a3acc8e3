/*
 * Shows a time picker preset to 0 hours 30 minutes and hands the chosen hours and minutes to the
 * listener passed to newInstance.
 */
package cc.ixraria.android_app.app.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TimeDurationPickerDialogFragment extends DialogFragment {

    TimePickerDialog.OnTimeSetListener listener;

    public static TimeDurationPickerDialogFragment newInstance(TimePickerDialog.OnTimeSetListener listener) {
        TimeDurationPickerDialogFragment result = new TimeDurationPickerDialogFragment();
        result.listener = listener;
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The true argument selects 24-hour mode, so hours run from 0 to 23 with no AM/PM.
        return new TimePickerDialog(getActivity(), listener, 0, 30, true);
    }
}
