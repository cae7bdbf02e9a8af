/*
 * File-browser dialog for choosing where to save and under what name. It starts at the external
 * storage root and keeps m_activePath and the path label in step as the browser moves between
 * folders. The Save button joins the folder, "/" and the typed name, passes the result to the
 * context's OnFileSave, and closes.
 */
package com.veltetra.meshview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class SaveDialog extends FileBrowser implements View.OnClickListener {

    private String m_activePath;
    private Context m_context;

    /**
     * Errors from changing the window's keyboard mode are logged and not rethrown.
     */
    private void ShowKeyboard(boolean show) {
        try {
            if (show)
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            else
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            Logcat.Print(e.toString());
        }
    }

    SaveDialog(Context c, SharedPreferences preferences) {
        super(c, preferences, false);
        m_context = c;
        // The initial folder is the external storage root.
        ShowPath(Environment.getExternalStorageDirectory().getPath());
        Button save_file = findViewById(R.id.SaveFile);
        save_file.setOnClickListener(this);
        ShowKeyboard(true);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before the dialog closes.
        ShowKeyboard(false);
        TextView file_name = findViewById(R.id.FileName);
        ((OnEvent) m_context).OnFileSave(m_activePath + "/" + file_name.getText());
        this.dismiss();
    }

    @Override
    public void UpdateListView(String path) {
        super.UpdateListView(path);
        // Runs after every listing change, so the saved path always matches the folder on screen.
        ShowPath(path);
    }

    private void ShowPath(String path) {
        TextView path_view = findViewById(R.id.FolderPath);
        path_view.setText(path);
        m_activePath = path;
    }

    @Override
    public void SetLayout() {
        setContentView(R.layout.save_dialog);
        setTitle("Save File");
    }
}
