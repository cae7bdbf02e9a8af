/*
 * Result holder: mounted stays false and path stays empty until a second storage volume is found.
 */
package com.veltetra.meshview;

public class ExternalStorageDefinition {
    public boolean mounted;
    public String path;

    public ExternalStorageDefinition() {
        mounted = false;
        path = "";
    }
}
