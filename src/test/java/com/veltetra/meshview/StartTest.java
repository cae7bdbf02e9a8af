/*
 * Covers the two outcomes of a launch. On the default start, the menu bar titles and the first
 * status bar text appear. On a device reporting an OpenGL ES version below Host.GLES_32, the app
 * shows a toast and finishes. The second test calls Host.Start itself so that it can pass that
 * lower version.
 */
package com.veltetra.meshview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.veltetra.meshview.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void StartShowsTheMenuBarAndTheStatus() {
        Start();
        for (String title : new String[]{"File", "View", "Mode", "Tools"})
            assertNotNull(title, Find(m_activity.getWindow().getDecorView(), title));
        assertEquals("No Selection  |  " + m_activity.getString(R.string.app_name) + " 2.11        ",
                m_activity.GetStatusBar());
    }

    @Test
    public void WithoutOpenGlEs32TheAppSaysSoAndFinishes() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
                MeshViewActivity.class.getName());
        // 0x30001 is one below Host.GLES_32, and Host.Start destroys an activity that finishes
        // during create.
        MeshViewActivity activity = Host.Start(intent, 0x30001).get();
        assertEquals("Unfortunately, your device doesn't support OpenGL ES 3.2!",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
