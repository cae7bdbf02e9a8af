package com.veltetra.meshview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Explains that all-files access is off, so the file browser sees only part of the storage, and
 * offers the settings screen through OnEvent.
 */
public class AllFilesAccessDialog extends DialogFragment {

    private OnEvent m_activity;

    static AllFilesAccessDialog newInstance() {
        return new AllFilesAccessDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // m_activity stays null when the host does not implement OnEvent.
        try {
            m_activity = (OnEvent) context;
        } catch (ClassCastException ignored) {
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("All files access");
        builder.setMessage("All files access is off, so the file browser may not list every folder "
                + "or STL file on this device.\n\n"
                + "Allow it in the settings to browse all of the storage.")
            .setPositiveButton("Open settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (m_activity != null)
                        m_activity.OnGoToManageAppAllFilesAccessPermissions();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Any button press dismisses the dialog, so nothing else is needed.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        return builder.create();
    }
}
