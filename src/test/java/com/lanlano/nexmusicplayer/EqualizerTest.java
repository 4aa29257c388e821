/*
 * Robolectric tests that drive the equalizer screen through a simulated phone and check that
 * switch taps, band drags, knob turns, preset picks, saves and deletes reach the service's
 * equalizer, bass boost and virtualizer. Each test boots the phone and opens the screen from the
 * drawer with openEqualizer, which sets the shared phone field the other helpers use, so it must
 * be called first. Persistence is checked in two ways: by building a second service that can only
 * know what was stored, and by reopening the screen so a new activity reads its state back. Stored
 * presets are also read directly from the app's default SharedPreferences.
 */
package com.lanlano.nexmusicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.host.Phone;
import com.lanlano.nexmusicplayer.utils.equalizer.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    // The phone's equalizer (ShadowPhoneEqualizer): Rock's levels, in millibels.
    private static final short[] ROCK = {500, 300, -100, 300, 500};

    /**
     * Set by openEqualizer; JUnit makes a new test instance per test, so each test boots its own
     * phone.
     */
    private Phone phone;

    /** Boots the phone, reaches the library and opens the equalizer from the drawer. */
    private ActivityEqualizer1 openEqualizer() {
        phone = Phone.boot();
        phone.open();
        // The cast relies on the drawer item opening ActivityEqualizer1.
        return (ActivityEqualizer1) phone.navigate(R.id.nav_equalizer);
    }

    /**
     * Going back and navigating again builds a new activity, so whatever it shows must come from
     * stored settings rather than the old views.
     */
    private ActivityEqualizer1 reopenEqualizer() {
        phone.back();
        return (ActivityEqualizer1) phone.navigate(R.id.nav_equalizer);
    }

    /**
     * The layout holds one child per band, in band order, and each child carries its
     * VerticalSeekBar under the id eq.
     */
    private VerticalSeekBar bar(ActivityEqualizer1 eq, int band) {
        LinearLayout layout = eq.findViewById(R.id.equalizerLayout);
        return layout.getChildAt(band).findViewById(R.id.eq);
    }

    /**
     * Collects every band level of the service's equalizer into an array indexed by band, so tests
     * can compare all bands at once.
     */
    private static short[] levels(NeXPlayerService service) {
        short[] levels = new short[service.NeXEQUtils.equalizer.getNumberOfBands()];
        for (short i = 0; i < levels.length; i++) levels[i] = service.NeXEQUtils.equalizer.getBandLevel(i);
        return levels;
    }

    /** The service as it is when the system creates it anew. */
    private static NeXPlayerService newService() {
        // A separate instance from phone.service(), so its effect settings can only come from what
        // was persisted.
        return Robolectric.buildService(NeXPlayerService.class).create().get();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and meta state are 0; the event is recycled only after dispatch has finished
        // with it.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the band's thumb from the middle to the top of the bar and lets go. */
    private void dragToTop(VerticalSeekBar bar) {
        // The bar is vertical, so the release at y = 0 moves the thumb to its maximum.
        float x = bar.getWidth() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 4f);
        touch(bar, MotionEvent.ACTION_UP, x, 0);
        // Lets the work queued by the touches run before the caller asserts.
        phone.settle();
    }

    /** Turns the knob by touching it at the given angle from its top, clockwise. */
    private void turn(View knob, double degrees) {
        // The touch lands on a circle of radius width/3 around the centre; with a 300 px knob, r =
        // 100 and 90 degrees gives x = 250, y = centre.
        float r = knob.getWidth() / 3f;
        float x = knob.getWidth() / 2f + (float) (r * Math.sin(Math.toRadians(degrees)));
        // Screen y grows downward, so the cosine is subtracted to put 0 degrees at the top.
        float y = knob.getHeight() / 2f - (float) (r * Math.cos(Math.toRadians(degrees)));
        // A single down and up at the same point, with no move in between.
        touch(knob, MotionEvent.ACTION_DOWN, x, y);
        touch(knob, MotionEvent.ACTION_UP, x, y);
        phone.settle();
    }

    private RecyclerView openPresets(ActivityEqualizer1 eq) {
        phone.tap(eq.findViewById(R.id.preset));
        // The dialog the tap has just opened is the latest one; rv is its preset list.
        return ShadowDialog.getLatestDialog().findViewById(R.id.rv);
    }

    private int rowNamed(RecyclerView rows, String name) {
        // Each row is scrolled into view and laid out before lookup, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            phone.idle();
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            if (((TextView) row.itemView.findViewById(R.id.presetName)).getText().toString().equals(name)) return i;
        }
        // A missing preset fails the test instead of returning a bad index.
        throw new AssertionError("no preset row " + name);
    }

    /** Picks the preset of that name in the presets dialog and lets the bars move to it. */
    private void pickPreset(ActivityEqualizer1 eq, String name) {
        RecyclerView rows = openPresets(eq);
        phone.tapRow(rows, rowNamed(rows, name));
        // Half a second of simulated time lets the bars move to the picked preset's levels.
        phone.pass(Duration.ofMillis(500));
        phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.close));
    }

    /** Types the name into the save dialog and taps its Save; returns the dialog. */
    private Dialog saveAs(ActivityEqualizer1 eq, String name) {
        // The returned dialog lets callers tell a refused name (dialog still showing) from an
        // accepted one (dismissed).
        phone.tap(eq.findViewById(R.id.save));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.presetName)).setText(name);
        phone.tap(dialog.findViewById(R.id.save));
        return dialog;
    }

    private static SharedPreferences prefs() {
        // Tests read the keys user_presets and currentPreset from here.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void drawerOpensOneLabelledBarPerBandOfTheServiceEqualizer() {
        ActivityEqualizer1 eq = openEqualizer();

        LinearLayout layout = eq.findViewById(R.id.equalizerLayout);
        // One bar row per band reported by the service's equalizer.
        assertEquals(phone.service().NeXEQUtils.equalizer.getNumberOfBands(), layout.getChildCount());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++)
            labels.add(((TextView) layout.getChildAt(i).findViewById(R.id.eqFreq)).getText().toString());
        assertEquals(List.of("60", "230", "910", "3k", "14k"), labels);
        // The switch starts off, so the label reads Off and the bars are disabled.
        assertEquals("Off", eq.presetName.getText().toString());
        assertFalse(bar(eq, 0).isEnabled());
    }

    @Test
    public void switchTurnsTheEffectsOnAndOffAndIsRemembered() {
        ActivityEqualizer1 eq = openEqualizer();
        NeXPlayerService service = phone.service();
        assertFalse(service.NeXEQUtils.equalizer.getEnabled());

        // One tap enables all three effects together and enables the bars.
        phone.tap(eq.findViewById(R.id.eqSwitchButton));
        assertTrue(service.NeXEQUtils.equalizer.getEnabled());
        assertTrue(service.NeXBassBoost.getEnabled());
        assertTrue(service.NeXVirtualizer.getEnabled());
        assertTrue(bar(eq, 0).isEnabled());

        // The screen and the service, created anew, read the switch again.
        eq = reopenEqualizer();
        assertEquals(eq.getString(R.string.on), ((TextView) eq.findViewById(R.id.eqSwitchText)).getText().toString());
        // Switched on with no preset chosen, the reopened screen names the preset Flat.
        assertEquals("Flat", eq.presetName.getText().toString());
        assertTrue(bar(eq, 0).isEnabled());
        NeXPlayerService restarted = newService();
        assertTrue(restarted.NeXEQUtils.equalizer.getEnabled());
        assertTrue(restarted.NeXBassBoost.getEnabled());
        assertTrue(restarted.NeXVirtualizer.getEnabled());

        // The tap is on the reopened screen, yet the asserts read the original service object,
        // which the phone keeps across the reopen.
        phone.tap(eq.findViewById(R.id.eqSwitchButton));
        assertFalse(service.NeXEQUtils.equalizer.getEnabled());
        assertFalse(service.NeXBassBoost.getEnabled());
        assertFalse(service.NeXVirtualizer.getEnabled());
        assertEquals("Off", eq.presetName.getText().toString());
        // The off state is persisted as well as the on state.
        assertFalse(newService().NeXEQUtils.equalizer.getEnabled());
    }

    @Test
    public void draggingABandSetsItsLevelWhichOutlivesTheService() {
        ActivityEqualizer1 eq = openEqualizer();
        phone.tap(eq.findViewById(R.id.eqSwitchButton));

        dragToTop(bar(eq, 4));
        // Only band 4 moves, to 1500 mB; the others stay at 0.
        assertArrayEquals(new short[]{0, 0, 0, 0, 1500}, levels(phone.service()));
        // Any manual band change relabels the preset as Custom.
        assertEquals("Custom", eq.presetName.getText().toString());

        assertArrayEquals(new short[]{0, 0, 0, 0, 1500}, levels(newService()));
        eq = reopenEqualizer();
        // Progress 3000 stands for 1500 mB; the middle progress 1500 stands for 0 mB, as the
        // switched-off test shows, so here progress equals level plus 1500.
        assertEquals(3000, bar(eq, 4).getProgress());
    }

    @Test
    public void builtInAndUserPresetsApplyTheirLevels() {
        ActivityEqualizer1 eq = openEqualizer();
        phone.tap(eq.findViewById(R.id.eqSwitchButton));
        dragToTop(bar(eq, 0));
        turn(eq.findViewById(R.id.knobBass), 90); // 80%
        // Mine stores band 0 at 1500 mB and the bass at 80%.
        saveAs(eq, "Mine");

        pickPreset(eq, "Rock");
        assertArrayEquals(ROCK, levels(phone.service()));
        assertEquals("Rock", eq.presetName.getText().toString());
        // The bass is moved away from 80% so that picking Mine must restore it.
        turn(eq.findViewById(R.id.knobBass), 0); // 50%

        // A user preset also sets the bass strength and its label.
        pickPreset(eq, "Mine");
        assertArrayEquals(new short[]{1500, 0, 0, 0, 0}, levels(phone.service()));
        assertEquals("Mine", eq.presetName.getText().toString());
        // Strength is on a 0 to 1000 scale, so 80% reads back as 800.
        assertEquals(800, phone.service().NeXBassBoost.getRoundedStrength());
        assertEquals("80%", ((TextView) eq.findViewById(R.id.knobBassPercent)).getText().toString());
        assertArrayEquals(new short[]{1500, 0, 0, 0, 0}, levels(newService()));
    }

    @Test
    public void resetFlattensTheBands() {
        ActivityEqualizer1 eq = openEqualizer();
        phone.tap(eq.findViewById(R.id.eqSwitchButton));
        pickPreset(eq, "Rock");
        turn(eq.findViewById(R.id.knobBass), 90);

        phone.tap(eq.findViewById(R.id.reset));
        // Reset animates the bars like a preset pick, so the same half second is passed.
        phone.pass(Duration.ofMillis(500));
        assertArrayEquals(new short[5], levels(phone.service()));
        assertEquals("Flat", eq.presetName.getText().toString());
        // Reset zeroes the bass strength as well as the bands, and both are persisted.
        assertEquals(0, phone.service().NeXBassBoost.getRoundedStrength());
        assertEquals("0%", ((TextView) eq.findViewById(R.id.knobBassPercent)).getText().toString());
        assertArrayEquals(new short[5], levels(newService()));
        assertEquals(0, newService().NeXBassBoost.getRoundedStrength());
    }

    @Test
    public void knobsSetTheBassAndVirtualizerStrengths() {
        ActivityEqualizer1 eq = openEqualizer();
        phone.tap(eq.findViewById(R.id.eqSwitchButton));

        turn(eq.findViewById(R.id.knobBass), 90);      // 80%
        turn(eq.findViewById(R.id.knobVirtualizer), 0); // 50%
        NeXPlayerService service = phone.service();
        assertEquals(800, service.NeXBassBoost.getRoundedStrength());
        // 50% reads back as 500 on the same 0 to 1000 scale.
        assertEquals(500, service.NeXVirtualizer.getRoundedStrength());
        assertEquals("80%", ((TextView) eq.findViewById(R.id.knobBassPercent)).getText().toString());

        NeXPlayerService restarted = newService();
        assertEquals(800, restarted.NeXBassBoost.getRoundedStrength());
        assertEquals(500, restarted.NeXVirtualizer.getRoundedStrength());

        // Reopened, the labels show the saved percentages.
        eq = reopenEqualizer();
        assertEquals("80%", ((TextView) eq.findViewById(R.id.knobBassPercent)).getText().toString());
        assertEquals("50%", ((TextView) eq.findViewById(R.id.knobVirtualizerPercent)).getText().toString());
    }

    @Test
    public void savingAPresetRefusesAnEmptyOrTakenName() {
        ActivityEqualizer1 eq = openEqualizer();
        phone.tap(eq.findViewById(R.id.eqSwitchButton));

        // An empty name is refused with a toast, the dialog stays open and nothing is written
        // under user_presets.
        Dialog dialog = saveAs(eq, "");
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(null, prefs().getString("user_presets", null));

        dialog = saveAs(eq, "Mine");
        assertFalse(dialog.isShowing());
        assertEquals("Mine", eq.presetName.getText().toString());

        // Saving the same name twice is refused and leaves the dialog open.
        dialog = saveAs(eq, "Mine");
        assertEquals("A preset with this name already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        String stored = prefs().getString("user_presets", "");
        // indexOf equals lastIndexOf only when the quoted name occurs at most once; the first save
        // stored it, so it is there exactly once.
        assertEquals(stored.indexOf("\"Mine\""), stored.lastIndexOf("\"Mine\""));
    }

    @Test
    public void switchedOffTheEffectsAreFlatAndStillButTheSettingsReturnWhenOn() {
        ActivityEqualizer1 eq = openEqualizer();
        phone.tap(eq.findViewById(R.id.eqSwitchButton));
        dragToTop(bar(eq, 4));
        turn(eq.findViewById(R.id.knobBass), 90); // 80%

        // Switching off flattens the live effects and the stored ones too, bass included.
        phone.tap(eq.findViewById(R.id.eqSwitchButton));
        NeXPlayerService service = phone.service();
        assertArrayEquals(new short[5], levels(service));
        assertEquals(0, service.NeXBassBoost.getRoundedStrength());
        NeXPlayerService restarted = newService();
        assertArrayEquals(new short[5], levels(restarted));
        assertEquals(0, restarted.NeXBassBoost.getRoundedStrength());
        // The bars and knobs do not move while the switch is off.
        dragToTop(bar(eq, 0));
        // Progress 1500 is the bar's middle, which it keeps because the bar is disabled.
        assertEquals(1500, bar(eq, 0).getProgress());

        phone.tap(eq.findViewById(R.id.eqSwitchButton));
        // Switching back on restores the band level and bass set before the switch went off.
        assertArrayEquals(new short[]{0, 0, 0, 0, 1500}, levels(service));
        assertEquals(800, service.NeXBassBoost.getRoundedStrength());
    }

    @Test
    public void aPresetPickedWhileSwitchedOffIsAppliedWhenSwitchedOn() {
        ActivityEqualizer1 eq = openEqualizer();

        pickPreset(eq, "Rock");
        // While off, the picked preset does not reach the service.
        assertArrayEquals(new short[5], levels(phone.service()));

        phone.tap(eq.findViewById(R.id.eqSwitchButton));
        // The remembered preset is applied on switching on.
        assertArrayEquals(ROCK, levels(phone.service()));
        assertEquals("Rock", eq.presetName.getText().toString());
    }

    @Test
    public void deletingTheCurrentUserPresetForgetsIt() {
        ActivityEqualizer1 eq = openEqualizer();
        phone.tap(eq.findViewById(R.id.eqSwitchButton));
        saveAs(eq, "Mine");

        RecyclerView rows = openPresets(eq);
        // Kept before the delete confirmation opens, since that AlertDialog then becomes the
        // latest dialog.
        Dialog presets = ShadowDialog.getLatestDialog();
        RecyclerView.ViewHolder mine = rows.findViewHolderForAdapterPosition(rowNamed(rows, "Mine"));
        // The freshly saved preset is marked as current by its checkbox.
        assertTrue(((CheckBox) mine.itemView.findViewById(R.id.checkbox)).isChecked());
        phone.tap(mine.itemView.findViewById(R.id.actionDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settle lets the deletion and the list update run before the asserts.
        phone.settle();

        assertEquals(10, rows.getAdapter().getItemCount());
        // With the only user preset gone, the user_presets key is removed entirely.
        assertEquals(null, prefs().getString("user_presets", null));
        // Deleting the current preset leaves the current name as Custom.
        assertEquals("Custom", prefs().getString("currentPreset", null));
        // The name is free again.
        phone.tap(presets.findViewById(R.id.close));
        Dialog dialog = saveAs(eq, "Mine");
        assertFalse(dialog.isShowing());
    }
}
