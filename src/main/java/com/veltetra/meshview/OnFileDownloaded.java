package com.veltetra.meshview;

import java.io.File;

/**
 * Told when a copy into the app's storage has finished; savedTo is the complete local file.
 */
interface OnFileDownloaded {
    void onFileDownloaded(File savedTo);
}
