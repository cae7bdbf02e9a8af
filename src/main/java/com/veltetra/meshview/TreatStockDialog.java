/*
 * Shows a confirmation dialog before a mesh file is uploaded for printing, giving the file's name
 * and formatted size. It offers Upload, a link to the print service's page, and Cancel. The path
 * arrives through the fragment arguments that newInstance sets. Upload is handed back to the host
 * activity through the OnEvent reference that onAttach captures.
 */
package com.veltetra.meshview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.Locale;

public class TreatStockDialog extends DialogFragment
{
    private OnEvent m_activity ;

    /**
     * The path goes in the arguments Bundle rather than a field, so it survives the fragment being
     * recreated by the system.
     */
    static TreatStockDialog newInstance ( String filePath )
    {
        TreatStockDialog f = new TreatStockDialog();
        Bundle args = new Bundle();
        args.putString(ts_file_path, filePath);
        f.setArguments(args);
        return f ;
    }

    /**
     * Uses binary units with strict thresholds: 1024 bytes gives "1024 Bytes", 1536 gives "1.50
     * KB" and 2097152 gives "2.00 MB". The decimal separator in the KB and MB forms follows the
     * default locale.
     */
    private String FormatFileLength ( long fileLength )
    {
        if ( fileLength > 1024*1024 )
        {
            return String.format(Locale.getDefault(), "%.2f MB", ((double)fileLength)/(1024.*1024.));
        }
        if ( fileLength > 1024 )
        {
            return String.format(Locale.getDefault(), "%.2f KB", ((double)fileLength)/1024.);
        }
        return String.format("%s Bytes", Long.toString(fileLength) ) ;
    }

    @Override
    public void onAttach ( Context context )
    {
        super.onAttach ( context ) ;
        try {
            // Only a host implementing OnEvent receives the Upload callback; otherwise the cast
            // fails, the exception is swallowed and m_activity stays unset.
            m_activity = (OnEvent) context ;
        } catch ( ClassCastException e) {
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        String filePath = getArguments().getString(ts_file_path );
        // File.length() returns 0 for a file that does not exist, so the size line would then read
        // "0 Bytes".
        File file = new File ( filePath ) ;

        AlertDialog.Builder builder = new AlertDialog.Builder ( getActivity() ) ;
        builder.setTitle ( "Print with Treatstock" ) ;
        builder.setMessage(
            String.format(Locale.getDefault(), "Name: %s\nSize: %s\n\n" +
                    "Internet connection is required to upload the file to www.treatstock.com",
                file.getName(), FormatFileLength(file.length()) ) )
                    .setPositiveButton ( "Upload", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick ( DialogInterface dlg, int nId ) {
                            m_activity.OnUploadButtonTreatStockDialog();
                        }
                    })
                    .setNeutralButton ( "About Treatstock", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick ( DialogInterface dlg, int nId ) {
                            // Opens the service's locations page in whichever app handles
                            // ACTION_VIEW for that link.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.treatstock.com/3d-printing-services/all-locations/")));
                        }
                    })
                    .setNegativeButton ( "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
                ) ;

        return builder.create ();
    }

    final static String ts_file_path = "ts_file_path" ;
}
