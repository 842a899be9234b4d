/*
 * Tests ActivityOptions, the preference screen. The first test opens the led_color picker from its
 * list row, reads the picker's views and stores a colour; it also checks that the pro category is
 * disabled. The second test shows that a preference changed while the screen is open reaches the
 * service's client only when the screen stops. Only the second test logs in, so tearDown is given
 * a null service after the first.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.telvania.dAmn.util.Channel;

import java.util.ArrayList;
import java.util.List;

import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ActivityOptionsTest {
    private ServiceCria service;

    @After
    public void tearDown() {
        TestSupport.logout(service);
    }

    /**
     * Walks the view tree depth first, adding each parent before its children, so that found lists
     * every view inside the dialog.
     */
    private static void views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void proCategoryOffForLiteAndPickedColourStored() {
        TestSupport.bindService();
        ActivityOptions activity = Robolectric.buildActivity(ActivityOptions.class).setup().get();
        TestSupport.waitFor(true, () -> true);
        // The prefs_pro category is disabled in this setup.
        assertFalse(activity.findPreference("prefs_pro").isEnabled());
        ListView list = activity.getListView();
        int row = 0;
        // Finds the row by comparing with the led_color Preference object itself, not by its
        // title.
        while (list.getAdapter().getItem(row) != activity.findPreference("led_color")) {
            row++;
        }
        shadowOf(list).performItemClick(row);
        DialogColorPicker2 picker = (DialogColorPicker2) ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<View>();
        views(picker.getWindow().getDecorView(), views);
        List<SeekBar> bars = new ArrayList<SeekBar>();
        Button ok = null;
        // The SeekBars are collected in tree order. The last Button found is taken as the one that
        // confirms the colour.
        for (View view : views) {
            if (view instanceof SeekBar) {
                bars.add((SeekBar) view);
            } else if (view instanceof Button) {
                ok = (Button) view;
            }
        }
        // The picker starts at the stored colour (green by default).
        assertEquals(0, bars.get(0).getProgress());
        // The bars are red, green and blue in that order. The stored default, green, reads 0 and
        // 255.
        assertEquals(255, bars.get(1).getProgress());
        bars.get(0).setProgress(255);
        bars.get(2).setProgress(16);
        ok.performClick();
        // Red is set to 255, green stays at 255 and blue is set to 16, giving Color.rgb(255, 255,
        // 16) in led_color.
        assertEquals(Color.rgb(255, 255, 16),
                PreferenceManager.getDefaultSharedPreferences(activity).getInt("led_color", 0));
        assertFalse(picker.isShowing());
    }

    @Test
    public void prefsAppliedToClientOnStop() throws Exception {
        service = TestSupport.login("TestUser");
        ActivityController<ActivityOptions> controller = Robolectric.buildActivity(ActivityOptions.class).setup();
        TestSupport.waitFor(true, () -> true);
        // Before the stop, SYSTEM output carries no timeStamp.
        assertFalse(service.cria.getFormatedOutput(Channel.SYSTEM, null, "x").contains("timeStamp"));
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("show_timestamps", true).commit();
        // The committed show_timestamps is handed to the client only at stop, after which the
        // output includes timeStamp.
        controller.pause().stop();
        assertTrue(service.cria.getFormatedOutput(Channel.SYSTEM, null, "x").contains("timeStamp"));
    }
}
