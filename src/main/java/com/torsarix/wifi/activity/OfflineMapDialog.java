/*
 * Shows a material dialog that asks for a name for an offline map area, checks the name and asks
 * the hosting MapActivity to save that area's hotspots under it. The keyboard Done action and the
 * positive button both go through one CustomListener, whose save reads nameEdit and runs validate.
 * On a valid name, save disables saveButton until the save callback returns. The callback then
 * shows an alert for an area without hotspots or for an error, closing the dialog once that alert
 * is acknowledged, or closes the dialog at once. onCreateView and onActivityCreated rely on
 * nameEdit and imm, which only onCreateDialog sets.
 */
package com.torsarix.wifi.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.cm.lib.core.managers.MapManager;
import com.torsarix.cm.lib.core.managers.OfflineSaveResult;
import com.torsarix.wifi.R;

/**
 * Custom alert dialog using the offline_dialog layout, asking for the name of the area to save offline
 */
public class OfflineMapDialog extends DialogFragment {


    /**
     * EditText where the user writes its Area name/label
     */
    protected EditText nameEdit = null;

    /**
     * Fragment name for debugging purposes
     */
    protected String TAG = OfflineMapDialog.class.getName();

    /**
     * InputMethodManager is required to show/hide keyboard
     */
    protected InputMethodManager imm;
    /**
     * Positive action button, captured after the dialog is built; save only starts when it is
     * enabled, so a second save cannot start while one is still pending.
     */
    protected View saveButton;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the view is handed to the dialog as its custom view
        // instead of being attached to a container here.
        View dialogView = inflater.inflate(R.layout.offline_dialog, null);
        nameEdit = (EditText) dialogView.findViewById(R.id.map_name_edit);
        // One listener serves both the keyboard action and the positive button; it is built
        // without a dialog and finds it through getDialog on first use.
        final CustomListener listener = new CustomListener();
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                Log.d(TAG, "actionId" + actionId);

                boolean handled = false;
                // Only the Done action saves; any other action returns false so the system still
                // handles it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "actionId" + actionId);

                    listener.save();
                    handled = true;
                }
                return handled;
            }
        });
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // autoDismiss(false) keeps the dialog open after a button press, so a rejected name leaves
        // the user editing; closing is left to the negative callback and to dismissSaveWindow.
        MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.offline_map_title)
                .customView(dialogView, true)
                .positiveText(R.string.label_save)
                .negativeText(R.string.label_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // onClick ignores the view it receives and calls save.
                        listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // The keyboard is hidden before cancelling so it does not stay up over the
                        // activity.
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        getDialog().cancel();
                    }
                })
                .autoDismiss(false)
                .show();;

        // Focus and the forced keyboard let the user type at once; the same steps are repeated in
        // onCreateView and onActivityCreated.
        nameEdit.requestFocus();
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);

        saveButton = materialDialog.getActionButton(DialogAction.POSITIVE);
        return materialDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        nameEdit.requestFocus();
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
        // Asks the dialog window to keep the soft keyboard visible when it takes focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nameEdit.requestFocus();
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
    }


    /**
     * CustomListener is our custom OnClickListener which is used for button click events
     */
    class CustomListener implements View.OnClickListener {

        /**
         * Our init dialog
         */
        private Dialog dialog;

        /**
         * Max area name length
         */
        private static final int MAX_AREA_NAME_LENGTH = 15;

        public CustomListener(Dialog dialog) {
            this.dialog = dialog;
        }

        public CustomListener() {

        }

        @Override
        public void onClick(View v) {
            // If we are creating the Area, save it
            save();
        }

        /**
         * Manage saving of the Area and close dialog if validations are ok
         *
         * @return true if the area was saved
         */
        public boolean save() {
            boolean saved = false;

            // The dialog field is filled from getDialog on first use and then kept; with no dialog
            // at all, nothing is saved and false is returned.
            if (dialog != null || (dialog = OfflineMapDialog.this.getDialog()) != null) {
                // A disabled button means a save is already running, so this call does nothing and
                // returns false.
                if (saveButton.isEnabled()) {
                    // Now we check if the user entered a name for this Area
                    String name = "";
                    if (nameEdit.getText() != null) {
                        name = nameEdit.getText().toString();
                    }
                    if (validate(name)) {
                        // Stays disabled until the save callback runs, which enables it again
                        // before handling the result.
                        saveButton.setEnabled(false);
                        ((MapActivity) getActivity()).saveSpots(name, new MapManager.HotspotsForRegionSavedCallback() {
                            @Override
                            public void onHotspotsForRegionSaved(OfflineSaveResult result) {
                                // A null activity means the fragment was detached before the save
                                // finished, so no view or dialog is touched.
                                if (getActivity() != null) {
                                    saveButton.setEnabled(true);
                                    // An area with no hotspots and an error result each show an
                                    // alert whose OK closes the save dialog too; any other result
                                    // closes it at once.
                                    if (result == OfflineSaveResult.OFFLINE_SAVE_RESULT_AREA_WITHOUT_HOTSPOTS) {
                                        AlertDialogWrapper.Builder noHotspotsAlertDialogBuilder = new AlertDialogWrapper.Builder(getActivity());
                                        noHotspotsAlertDialogBuilder.setMessage(getString(R.string.no_hotspots_area));
                                        noHotspotsAlertDialogBuilder.setCancelable(true);
                                        noHotspotsAlertDialogBuilder.setPositiveButton(getString(R.string.btn_ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        dismissSaveWindow();
                                                    }
                                                });
                                        Dialog noHotspotsAlertDialog = noHotspotsAlertDialogBuilder.create();
                                        noHotspotsAlertDialog.show();
                                    } else if (result == OfflineSaveResult.OFFLINE_SAVE_RESULT_ERROR) {
                                        AlertDialogWrapper.Builder errorAlertDialogBuilder = new AlertDialogWrapper.Builder(getActivity());
                                        errorAlertDialogBuilder.setMessage(getString(R.string.zone_too_large));
                                        errorAlertDialogBuilder.setCancelable(true);
                                        errorAlertDialogBuilder.setPositiveButton(getString(R.string.btn_ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        dismissSaveWindow();
                                                    }
                                                });
                                        Dialog errorAlertDialog = errorAlertDialogBuilder.create();
                                        errorAlertDialog.show();
                                    } else {
                                        dismissSaveWindow();
                                    }
                                }
                            }

                            private void dismissSaveWindow() {
                                // Hide keyboard before closing the dialog
                                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                                // This is the listener's dialog field, not the alert passed to
                                // onClick, so the name dialog itself is dismissed.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        // True means the save was started; its outcome only arrives later through
                        // the callback.
                        saved = true;
                    }
                }
            }
            return saved;
        }


        /**
         * Validate if the area name has a valid format
         *
         * @param areaName
         * @return true if the areaName has a valid format
         */
        public boolean validate(String areaName) {
            boolean valid = false;
            // Without a dialog there is no context for messages, so validate returns false without
            // any toast.
            if (dialog != null || (dialog = OfflineMapDialog.this.getDialog()) != null) {
                // Checks run in order: blank, too long, bad characters, already used; the first
                // failure shows its toast and returns false. For example, "Home-1" passes the
                // first two and fails the character check.
                if (areaName == null || areaName.trim().equals("")) {
                    Toast.makeText(dialog.getContext(), R.string.error_empty_map_name, Toast.LENGTH_LONG).show();
                } else if (areaName.length() > MAX_AREA_NAME_LENGTH) {
                    // The name is bigger than the max value
                    Toast.makeText(dialog.getContext(), R.string.error_area_length_too_long, Toast.LENGTH_LONG).show();
                } else {
                    // Matches when any character is outside ASCII letters, digits and space, so
                    // accented letters and punctuation are rejected; the length check before it
                    // counts the untrimmed name, so spaces count toward the 15.
                    boolean hasNonAlpha = areaName.matches("^.*[^a-zA-Z0-9 ].*$");
                    if (hasNonAlpha) {
                        // Sorry, only letters (a-z), numbers (0-9) and spaces
                        Toast.makeText(dialog.getContext(), R.string.error_invalid_name, Toast.LENGTH_LONG).show();
                    } else {
                        // As everything is fine till this point, we must check if an area with this name exists
                        MapManager mapManager = new CartoDBMapManager(dialog.getContext());
                        // The stored-name lookup only runs once the format checks pass.
                        if (mapManager.existsAreaName(areaName)) {
                            // An area already exists with this name
                            Toast.makeText(dialog.getContext(), R.string.error_duplicate_map_name, Toast.LENGTH_LONG).show();
                        } else {
                            // The name is valid
                            valid = true;
                        }
                    }
                }
            }

            return valid;
        }
    }
}
