package com.melvidor.neopopband.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvidor.neopopband.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app in Robolectric, its host, with the band stand-in advertising, goes
 * through the splash to the main screen, prints what it shows and saves a screenshot as
 * target/main-screen.png. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(true, true);
        new BandStandIn("C4:7F:51:00:00:01", "MELVIDOR-BLE").start();
        MainActivity main = host.startApp();
        AppHost.idle(500);

        View root = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof EditText)
            System.out.println("[" + ((EditText) view).getHint() + "]" + state);
        else if (view instanceof TextView)
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + state);
        else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            StringBuilder items = new StringBuilder();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                items.append(i == 0 ? "" : " | ").append(adapter.getItem(i));
            System.out.println(view.getClass().getSimpleName() + ": " + items + state);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
