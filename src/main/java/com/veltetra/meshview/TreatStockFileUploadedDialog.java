/*
 * Shows a dialog after a successful upload that names the uploaded file and asks whether to
 * continue the order on the website. The redirect link and file name travel in the fragment
 * arguments. Confirming passes the link to the host's OnEvent callback, and Cancel only dismisses
 * the dialog.
 */
package com.veltetra.meshview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class TreatStockFileUploadedDialog extends DialogFragment
{
    private OnEvent m_activity ;

    static TreatStockFileUploadedDialog newInstance ( String redirectUrl, String fileName )
    {
        TreatStockFileUploadedDialog f = new TreatStockFileUploadedDialog();
        Bundle args = new Bundle();
        args.putString(m_redirect_url_key, redirectUrl);
        args.putString(m_file_name_key, fileName);
        f.setArguments(args);
        return f ;
    }

    @Override
    public void onAttach ( Context context )
    {
        super.onAttach ( context ) ;
        try {
            // The host must implement OnEvent to receive the confirmation; a failed cast is
            // swallowed and leaves m_activity unset.
            m_activity = (OnEvent) context ;
        } catch ( ClassCastException e) {
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // This is declared final because the Go button's anonymous listener captures it and hands
        // it to the host when pressed.
        final String redirectUrl = getArguments().getString(m_redirect_url_key ) ;
        String fileName = getArguments().getString(m_file_name_key ) ;

        AlertDialog.Builder builder = new AlertDialog.Builder ( getActivity() ) ;
        builder.setTitle ( "Upload succeeded" ) ;
        builder.setMessage(String.format(Locale.getDefault(), "%s is successfully uploaded. Proceed with the order on www.treatstock.com?", fileName ) )
            .setPositiveButton ( "Go to Treatstock", new DialogInterface.OnClickListener() {
                @Override
                public void onClick ( DialogInterface dlg, int nId ) {
                    m_activity.OnGoToTreatStockWebsiteConfirmed(redirectUrl);
                }
            })
            .setNegativeButton ( "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }) ;

        return builder.create ();
    }

    /**
     * These are the Bundle keys shared by newInstance, which writes them, and onCreateDialog,
     * which reads them back.
     */
    private final static String m_file_name_key = "TS_FILE_NAME" ;
    private final static String m_redirect_url_key = "TS_REDIRECT_URL" ;
}
