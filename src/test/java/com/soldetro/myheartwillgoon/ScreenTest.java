/*
 * Robolectric tests that start the main screen through Host and check three things: what the user
 * sees first, how the root layout picks up bitmap size limits, and how Glide is set up. The limits
 * test measures and lays out the view tree at 480 by 800. It then draws the
 * MaxTextureSizeLinearLayout twice, once into a software bitmap canvas and once into a RenderNode
 * recording canvas, and watches the static BitmapLimits fields after each pass.
 */
package com.soldetro.myheartwillgoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode backs Bitmap, Canvas and RenderNode with real drawing code, which the
 * recording canvas in the limits test needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {

    @Test
    public void screenOpensWithTheShippedPlaylistAndControls() {
        Audio246661 screen = new Host().start().get();

        assertEquals("My Heart Will Go On", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Three tracks ship, and the live stream is the last one, at index 2, which TrackInfoTest
        // also relies on.
        assertEquals(3, adapter.getItemCount());
        assertEquals("Morning Tone", adapter.playlist.getItem(0).title);
        assertEquals("Live Radio", adapter.playlist.getItem(2).title);

        for (int id : new int[]{R.id.play, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // With nothing playing, only the play button shows; with no track loaded, the total time
        // reads zero and seeking is off.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertNotNull(screen.findViewById(R.id.contentAdLayout));
    }

    @Test
    public void layoutRootRecordsTheLimitsOfAHardwareCanvasOnly() {
        Audio246661 screen = new Host().start().get();
        View root = screen.findViewById(R.id.recycler).getRootView();
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) screen.findViewById(R.id.recycler).getParent();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        // Both limits are set to 1 as a marker, so after the software draw a width still at 1
        // shows that a plain bitmap canvas left them alone.
        BitmapLimits.maxWidth = BitmapLimits.maxHeight = 1;
        layout.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertEquals(1, BitmapLimits.maxWidth);

        // Drawing is re-enabled before the hardware pass, and the last assertion expects the
        // layout to have switched willNotDraw back on after copying the limits.
        layout.setWillNotDraw(false);
        RenderNode node = new RenderNode("root");
        node.setPosition(0, 0, 480, 800);
        RecordingCanvas canvas = node.beginRecording();
        layout.draw(canvas);
        node.endRecording();
        assertEquals(canvas.getMaximumBitmapWidth(), BitmapLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), BitmapLimits.maxHeight);
        // Requiring more than the marker makes sure the values really came from the recording
        // canvas.
        assertTrue(BitmapLimits.maxWidth > 1);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideModuleFromTheManifestDecodesArgb8888() throws Exception {
        // getDecodeFormat is not public, hence setAccessible; Glide.get builds the singleton from
        // the manifest's module, so the result reflects that module's setting.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888,
                decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
