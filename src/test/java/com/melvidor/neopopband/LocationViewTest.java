/*
 * Renders LocationView offscreen and checks pixel colours. draw lays the view out at exactly 200
 * by 200 and paints it into a bitmap, so the centre is (100, 100); count scans every pixel for one
 * colour. The first test relies on the view's defaults in code, the second on the attributes from
 * the settings layout, moving the marker with setDistance.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import com.melvidor.neopopband.location.LocationView;
import com.melvidor.noepopband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rings, cross and marker, drawn from XML attributes or their defaults. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationViewTest {
    /**
     * Colour of the marker pixels, compared as whole ARGB values, since count and getPixel match
     * them exactly.
     */
    private static final int MARKER = 0xFFE53935;

    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                if (bitmap.getPixel(x, y) == color)
                    n++;
        return n;
    }

    @Test
    public void defaultsDrawBackgroundCrossAndNoMarker() {
        Bitmap bitmap = draw(new LocationView(RuntimeEnvironment.getApplication()));
        // (15,15) lies off both axes, so it shows the background; (150,100) is on the horizontal
        // axis and (100,50) on the vertical one, both in the cross colour.
        assertEquals(0xFFE8E8E8, bitmap.getPixel(15, 15));
        assertEquals(0xFF00E0FF, bitmap.getPixel(150, 100));
        assertEquals(0xFF00E0FF, bitmap.getPixel(100, 50));
        assertEquals(0, count(bitmap, MARKER));
    }

    @Test
    public void markerFromLayoutSitsAtTheDistanceAndHidesBeyondTheRange() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_settings, null);
        LocationView view = root.findViewById(R.id.viewLocation);
        // Padding removed so the outer ring reaches the bitmap edge at radius 100.
        view.setPadding(0, 0, 0, 0);
        view.setDistance(9);
        Bitmap bitmap = draw(view);
        // Max distance 9 is the outer ring, radius 100; the 24 px marker is centred there, its bottom on the axis.
        assertEquals(MARKER, bitmap.getPixel(195, 88));
        // While the marker sits at the outer ring, the centre column at its height holds no marker
        // colour.
        assertTrue(bitmap.getPixel(100, 88) != MARKER);
        view.setDistance(0);
        // Distance 0 moves the marker to the centre, so the same row now shows it at x 100.
        assertEquals(MARKER, draw(view).getPixel(100, 88));
        view.setDistance(10);
        // A distance past the range hides the marker instead of clamping it to the outer ring.
        assertTrue(count(draw(view), MARKER) == 0);
    }
}
