// Stand-in for the styled-dialogs library's button listener, which no registry serves.
// The app implements it; the request code says which dialog's button was pressed.
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {
    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
