/*
 * With -Dstl set, the file path is made absolute and Host.WaitFor is given the condition "a mesh
 * is on the scene or a toast has appeared", so a failed load ends the wait as well. The picture
 * goes to -Dpng, or target/start-screen.png by default. CollectButtons skips any view that is not
 * VISIBLE together with all its children.
 */
package com.veltetra.meshview.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.veltetra.meshview.MeshViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MeshViewActivity as its host does, from its launcher intent, or, given
 * -Dstl=PATH, from a VIEW intent for that file. Prints the status bar, the menu titles shown and
 * each toast, and writes a picture of the screen (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void Start() throws Exception {
        String stl = System.getProperty("stl", "");
        Intent intent;
        if (stl.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(stl).getAbsoluteFile()));
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), MeshViewActivity.class.getName());
        MeshViewActivity activity = Host.Start(intent, Host.GLES_32).get();
        if (!stl.isEmpty())
            Host.WaitFor(activity, () -> activity.GetNModelsOnScene() > 0
                    || ShadowToast.getTextOfLatestToast() != null);

        System.out.println("status: " + activity.GetStatusBar());
        List<String> titles = new ArrayList<>();
        CollectButtons(activity.getWindow().getDecorView(), titles);
        System.out.println("menu: " + String.join(" | ", titles));
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        System.out.println("meshes on scene: " + activity.GetNModelsOnScene()
                + ", faces: " + activity.GetNFacesOnScene());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/start-screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    private static void CollectButtons(View view, List<String> titles) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Button)
            titles.add(((Button) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                CollectButtons(((ViewGroup) view).getChildAt(i), titles);
    }
}
