/*
 * Shows an equalizer screen whose controls drive audio effects owned by a bound player service.
 * onCreate only binds the service, and init builds the layout, band sliders and knobs once the
 * connection arrives, because the band count and level range come from the service's equalizer.
 * Slider and knob changes reach the service only while the switch is on, and the switch state,
 * band progress, knob percentages, preset name and user presets are kept in default shared
 * preferences. Presets combine the service's built-in list with user presets stored as Gson JSON,
 * and choosing one animates the sliders, whose listeners then apply the levels.
 */
package com.lanlano.nexmusicplayer;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlano.nexmusicplayer.adapters.PresetsAdapter1;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Preset;
import com.lanlano.nexmusicplayer.utils.AppActivity;
import com.lanlano.nexmusicplayer.utils.equalizer.NeXEqualizerUtil;
import com.lanlano.nexmusicplayer.utils.equalizer.RoundKnob;
import com.lanlano.nexmusicplayer.utils.equalizer.VerticalSeekBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity receives knob rotations itself through onRotate and service connection events
 * through the ServiceConnection callbacks.
 */
public class ActivityEqualizer1 extends AppActivity implements ServiceConnection, RoundKnob.RoundKnobButtonListener {
    private static final String LOG_TAG = "ActivityEqualizer";

    private ActionBar ab;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private LinearLayout eqLayout;

    public TextView presetName;

    private RoundKnob knobBass, knobVirtualizer;
    private TextView knobBassPercent, knobVirtualizerPercent, knobBalanceText, knobPreAmpPercent;

    private RelativeLayout eqSwitchButton;
    private ImageView eqSwitchBg;
    private TextView eqSwitchText, preset, save, reset;

    /**
     * One slider per equalizer band, with array index equal to band index; progress holds the
     * signed band level plus BAND_LEVEL_MAX, so it is never negative.
     */
    private VerticalSeekBar[] bands;

    /**
     * Mirrors the "isEQSwitchOn" preference and gates every push of band, bass and virtualizer
     * values to the service.
     */
    private boolean isEQSwitchOn;

    /**
     * Keeps init from running a second time, which would set the content view again and add a
     * second set of band bars.
     */
    private boolean isActivityCreated = false;
    private boolean isServiceConnected = false;
    private NeXPlayerService neXPlayerService;
    /**
     * Name shown in presetName; it becomes "Custom" as soon as any band bar is touched.
     */
    private String currentPreset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before binding so that the first onServiceConnected builds the UI.
        isActivityCreated = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(ActivityEqualizer1.this);
        editor = prefs.edit();

        ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);


        }

        // No layout is set here; the screen stays empty until the service connects, since
        // initBands needs the service's equalizer.
        bindService(new Intent(ActivityEqualizer1.this, NeXPlayerService.class), this, Service.BIND_AUTO_CREATE);

    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        NeXPlayerService.MyBinder myBinder = (NeXPlayerService.MyBinder) iBinder;
        this.neXPlayerService = myBinder.getService();
        isServiceConnected = true;
        // A reconnection after onServiceDisconnected only refreshes the service reference and does
        // not rebuild the views.
        if (!isActivityCreated) {
            init();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.e(LOG_TAG, "Service Disconnected");
        // Only the flag is cleared; the service reference stays set until onDestroy.
        isServiceConnected = false;
    }

    private void init() {
        setContentView(R.layout.activity_equalizer1);
        findViews();

        // The switch state is read before initBands and initKnobs because both use it to enable or
        // disable their controls.
        isEQSwitchOn = prefs.getBoolean("isEQSwitchOn", false);
        // With no saved name, the preset label falls back to "Flat".
        currentPreset = prefs.getString("currentPreset", "Flat");

        //init button switch
        if (isEQSwitchOn) {
            eqSwitchBg.setImageDrawable(getResources().getDrawable(R.drawable.eq_switch_on));
            eqSwitchText.setText(getString(R.string.on));
            presetName.setTextColor(Color.WHITE);
            presetName.setText(currentPreset);
        } else {
            eqSwitchBg.setImageDrawable(getResources().getDrawable(R.drawable.eq_switch_off));
            eqSwitchText.setText(getString(R.string.off));
            presetName.setTextColor(Color.GRAY);
            presetName.setText("Off");
        }

        // Order matters: findViews must already have run for eqLayout, and listeners are attached
        // after the bars and knobs exist.
        initBands();
        initKnobs();
        setListeners();

        isActivityCreated = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The up arrow closes the screen like back.
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRotate(View view, int percentage) {

        // Rotor percentage is scaled by 10 to the strength unit of Android's BassBoost and
        // Virtualizer effects, which run from 0 to 1000, so 50 becomes 500.
        if (view.getId() == knobBass.getId()) {
            knobBassPercent.setText(String.format(Locale.getDefault(), "%s%%", percentage));
            // The percentage is stored even while the switch is off, so the knob position survives
            // with the effect off.
            editor.putInt("EQBass", percentage);

            short bassStrength = (short) (percentage * 10);
            if (isEQSwitchOn) {
                neXPlayerService.NeXBassBoost.setStrength(bassStrength);
            }
        }

        if (view.getId() == knobVirtualizer.getId()) {
            knobVirtualizerPercent.setText(String.format(Locale.getDefault(), "%s%%", percentage));
            editor.putInt("EQVirtualizer", percentage);

            short virtualizerStrength = (short) (percentage * 10);
            if (isEQSwitchOn) {
                neXPlayerService.NeXVirtualizer.setStrength(virtualizerStrength);
            }
        }

        // A single apply commits whichever knob key was written above.
        editor.apply();
    }


    private void findViews() {
        presetName = findViewById(R.id.presetName);
        eqLayout = findViewById(R.id.equalizerLayout);

        knobBass = findViewById(R.id.knobBass);
        knobVirtualizer = findViewById(R.id.knobVirtualizer);

        knobBassPercent = findViewById(R.id.knobBassPercent);
        knobVirtualizerPercent = findViewById(R.id.knobVirtualizerPercent);
        knobBalanceText = findViewById(R.id.knobBalanceText);
        knobPreAmpPercent = findViewById(R.id.knobPreAmpPercent);

        eqSwitchButton = findViewById(R.id.eqSwitchButton);
        eqSwitchBg = findViewById(R.id.eqSwitchBg);
        eqSwitchText = findViewById(R.id.eqSwitchText);

        preset = findViewById(R.id.preset);
        save = findViewById(R.id.save);
        reset = findViewById(R.id.reset);
    }

    private void setListeners() {

        // Flips both the stored preference and the field before toggleEQState, so the UI, the
        // service and later listener checks all see the new state.
        eqSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isEQSwitchOn) {
                    editor.putBoolean("isEQSwitchOn", false);
                    editor.apply();
                    isEQSwitchOn = false;
                } else {
                    editor.putBoolean("isEQSwitchOn", true);
                    editor.apply();
                    isEQSwitchOn = true;
                }

                toggleEQState(isEQSwitchOn);

            }
        });

        preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresets();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCurrentEQStateDialog();
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetEQ();
            }
        });

    }

    private void initBands() {
        // The number of bars comes from the device equalizer, so the layout adapts to however many
        // bands it reports.
        short numberOfFreqBands = neXPlayerService.NeXEQUtils.equalizer.getNumberOfBands();
        bands = new VerticalSeekBar[numberOfFreqBands];

        for (int i = 0; i < numberOfFreqBands; i++) {
            // Android's Equalizer reports center frequencies in milliHertz, so dividing by 1000
            // gives Hertz.
            int frequency = (neXPlayerService.NeXEQUtils.equalizer.getCenterFreq((short) i) / 1000);

            // Integer division truncates: 3,600 Hz gives "3k" and 14,000 Hz gives "14k", while
            // exactly 1000 Hz is not above 1000 and shows "1000".
            String freqTitle = (frequency > 1000) ? (Math.round(frequency / 1000)) + "k" : String.valueOf(frequency);

            View eqBar = View.inflate(ActivityEqualizer1.this, R.layout.eq_bar, null);
            VerticalSeekBar bar = eqBar.findViewById(R.id.eq);
            TextView freqTxt = eqBar.findViewById(R.id.eqFreq);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Equal weights with wrap_content width share the row evenly between all bars.
            linearLayoutParams.weight = 1;
            eqBar.setLayoutParams(linearLayoutParams);
            freqTxt.setText(freqTitle);

            bands[i] = bar;
            // Inserting at position i keeps the bars in band order ahead of any children the
            // layout already contains.
            eqLayout.addView(eqBar, i);
        }

        for (int i = 0; i < bands.length; i++) {
            final int index = i;

            //The bar range is twice the max band level;
            //subtracting the max level from the progress gives
            //the signed level the equalizer uses
            bands[i].setMax(neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX * 2);
            // Bars can only be dragged while the switch is on.
            bands[i].setEnabled(isEQSwitchOn);
            bands[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is ignored, so setProgress calls and preset animations also send
                    // levels to the equalizer. With a maximum of M, progress 0 sends -M, progress
                    // M sends 0 and 2M sends +M.
                    if (isEQSwitchOn) {
                        int value = progress - neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX;
                        if (neXPlayerService.NeXEQUtils.equalizer != null) {
                            neXPlayerService.NeXEQUtils.equalizer.setBandLevel((short) index, (short) (value));

                            Log.e("EQBand" + index + " Raw", String.valueOf(progress));
                            Log.e("EQBand" + index + " Send", String.valueOf(value));

                        } else {
                            Log.e("EQ", "Is Null");
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The name is switched to "Custom" and saved when a drag starts, before any
                    // level changes.
                    currentPreset = "Custom";
                    presetName.setText(currentPreset);
                    saveCurrentPresetName();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only the raw progress is stored, not the signed level, and only when the
                    // drag ends.
                    int value = seekBar.getProgress();
                    editor.putInt("EQBand" + index, value);

                    editor.apply();
                }

            });

            //Restore the saved progress, centered by default
            int savedValue = prefs.getInt("EQBand" + i, neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX);
            // The listener is attached first, so restoring progress here also fires
            // onProgressChanged and reapplies the saved level when the switch is on; an unsaved
            // band defaults to progress M, a level of 0.
            bands[i].setProgress(savedValue);

        }
    }

    private void initKnobs() {
        // Both knobs report rotations to onRotate, which tells them apart by view id.
        knobBass.setListener(this);
        knobVirtualizer.setListener(this);

        knobBass.setEnabled(isEQSwitchOn);
        knobVirtualizer.setEnabled(isEQSwitchOn);

        knobBass.setRotorPercentage(prefs.getInt("EQBass", 0));
        knobVirtualizer.setRotorPercentage(prefs.getInt("EQVirtualizer", 0));
    }


    /**
     * Built-in presets come first, in the service's order, and saved user presets follow, so
     * adapter positions index this combined list.
     */
    private void showPresets() {
        ArrayList<Preset> presets = new ArrayList<>();

        for (int i = 0; i < neXPlayerService.NeXEQUtils.PRESETS.length; i++) {
            NeXEqualizerUtil.PresetInfo presetInfo = neXPlayerService.NeXEQUtils.PRESETS[i];
            // Built-in presets carry signed band levels and zero for bass and virtualizer, and are
            // flagged as not user-created.
            Preset preset = new Preset(presetInfo.name, false, presetInfo.settings.bandLevels, 0, 0, 0, 0);

            presets.add(preset);
        }

        // User presets are a JSON list under "user_presets"; when the key is absent, only
        // built-ins are listed.
        if (prefs.getString("user_presets", null) != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Preset>>() {
            }.getType();
            ArrayList<Preset> userPresets = gson.fromJson(prefs.getString("user_presets", null), type);

            for (Preset preset : userPresets) {
                presets.add(preset);
            }

        }

        View view = View.inflate(ActivityEqualizer1.this, R.layout.dialog_presets, null);

        RecyclerView recyclerView = view.findViewById(R.id.rv);
        TextView closeButton = view.findViewById(R.id.close);

        recyclerView.setLayoutManager(new LinearLayoutManager(ActivityEqualizer1.this));
        recyclerView.setAdapter(new PresetsAdapter1(ActivityEqualizer1.this, currentPreset, presets, new PresetsAdapter1.onItemClickedListener() {
            @Override
            public void onItemClicked(int position) {
                // The position indexes the combined list built above, so built-ins come before
                // user presets.
                Preset preset = presets.get(position);

                currentPreset = preset.getName();
                presetName.setText(currentPreset);
                saveCurrentPresetName();

                for (int i = 0; i < bands.length; i++) {
                    //Add EQ max since it will be subtracted in setOnSeekBarChangeListener
                    int value;
                    // User presets store raw slider progress (see saveCurrentEQState), while
                    // built-ins store signed levels, so only built-ins are offset. With maximum M,
                    // a built-in level of -300 becomes progress M-300.
                    if (preset.isUserCreated()) {
                        value = preset.getBandValues()[i];
                    } else {
                        value = preset.getBandValues()[i] + neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX;
                    }

                    // The animator drives setProgress, so onProgressChanged applies each level.
                    // onStartTrackingTouch does not fire, so the name stays the chosen preset
                    // rather than "Custom".
                    ObjectAnimator objectAnimator = ObjectAnimator.ofInt(bands[i], "progress", value);
                    objectAnimator.setDuration(100);
                    objectAnimator.setInterpolator(new DecelerateInterpolator());
                    objectAnimator.start();

                    // The target value is saved here because onStopTrackingTouch, which normally
                    // saves band progress, does not run for animated changes.
                    editor.putInt("EQBand" + i, value);
                    editor.apply();
                }

                // Built-in presets leave both knobs where they are.
                if (preset.isUserCreated()) {
                    knobBass.setRotorPercentage(preset.getBassValue());
                    knobVirtualizer.setRotorPercentage(preset.getVirtualizerValue());
                }
            }

        }));

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialog3))
                .setView(view)
                .create();

        dialog.show();

        // The dialog closes only through this button; picking a preset leaves it open.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * Does the same label and switch styling as init, and also enables or disables every bar and
     * knob and hands the new state to the service.
     */
    private void toggleEQState(boolean isEQOn) {

        if (isEQOn) {
            eqSwitchBg.setImageDrawable(getResources().getDrawable(R.drawable.eq_switch_on));
            eqSwitchText.setText(getString(R.string.on));
            presetName.setTextColor(Color.WHITE);
            presetName.setText(currentPreset);

        } else {
            eqSwitchBg.setImageDrawable(getResources().getDrawable(R.drawable.eq_switch_off));
            eqSwitchText.setText(getString(R.string.off));
            presetName.setTextColor(Color.GRAY);
            presetName.setText("Off");
        }

        for (VerticalSeekBar bar : bands) {
            bar.setEnabled(isEQOn);
        }

        knobBass.setEnabled(isEQOn);
        knobVirtualizer.setEnabled(isEQOn);

        // The service is notified last, after the controls reflect the new state.
        neXPlayerService.toggleEQState(isEQOn);

    }

    /**
     * Progress of BAND_LEVEL_MAX is a signed level of 0 for each band, which is a flat response.
     */
    private void resetEQ() {
        currentPreset = "Flat";
        presetName.setText("Flat");
        saveCurrentPresetName();

        for (int i = 0; i < bands.length; i++) {

            int value = neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX;

            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(bands[i], "progress", value);
            objectAnimator.setDuration(100);
            objectAnimator.setInterpolator(new DecelerateInterpolator());
            objectAnimator.start();

            editor.putInt("EQBand" + i, value);
            editor.apply();

        }

        // Setting the rotor percentage calls onRotate, which saves EQBass and EQVirtualizer and
        // sets the strengths.
        knobBass.setRotorPercentage(0);
        knobVirtualizer.setRotorPercentage(0);
    }

    private void saveCurrentPresetName() {
        editor.putString("currentPreset", currentPreset);
        editor.apply();
    }


    /**
     * Rejects an empty name and, through exact case-sensitive String.equals, a name that matches
     * an existing user preset; in both cases the dialog stays open with a toast.
     */
    private void saveCurrentEQStateDialog() {

        View view = View.inflate(ActivityEqualizer1.this, R.layout.dialog_save_preset, null);

        final EditText input = view.findViewById(R.id.presetName);
        final TextView cancelButton = view.findViewById(R.id.cancel);
        final TextView saveButton = view.findViewById(R.id.save);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialog3))
                .setView(view)
                .create();

        dialog.show();

        input.requestFocus();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = input.getText().toString();

                if (!name.isEmpty()) {

                    // The whole stored list is read back so the new preset can be appended and the
                    // list written out again.
                    if (prefs.getString("user_presets", null) != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<Preset>>() {
                        }.getType();
                        ArrayList<Preset> userPresets = gson.fromJson(prefs.getString("user_presets", null), type);

                        boolean isAlreadyInList = false;
                        for (Preset preset : userPresets) {
                            if (preset.getName().equals(name)) {
                                isAlreadyInList = true;
                            }
                        }

                        if (!isAlreadyInList) {
                            saveCurrentEQState(name, userPresets);
                            dialog.dismiss();
                        } else {
                            Toast.makeText(ActivityEqualizer1.this, "A preset with this name already exists.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // With no stored list yet, the new preset starts a fresh one.
                        saveCurrentEQState(name, new ArrayList<>());
                        dialog.dismiss();
                    }


                } else {
                    Toast.makeText(ActivityEqualizer1.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


    }

    /**
     * Band values are saved as raw slider progress cast to short, which is why user presets skip
     * the BAND_LEVEL_MAX offset when loaded. Built-in names are not checked here, so a user preset
     * may share a built-in name.
     */
    private void saveCurrentEQState(String presetName, ArrayList<Preset> userPresets) {
        Gson gson = new Gson();

        short[] bandValues = new short[bands.length];

        for (int i = 0; i < bands.length; i++) {

            bandValues[i] = (short) bands[i].getProgress();
        }

        int bassValue = knobBass.getRotorPercentage();
        int virtualizerValue = knobVirtualizer.getRotorPercentage();

        // Flagged as user-created so that loading it takes the raw-progress path and restores both
        // knobs.
        Preset preset = new Preset(presetName, true, bandValues, bassValue, virtualizerValue, 0, 0);
        userPresets.add(preset);

        // The full list replaces the "user_presets" value on every save.
        String userPresetsJson = gson.toJson(userPresets);
        editor.putString("user_presets", userPresetsJson);
        editor.apply();

        Toast.makeText(ActivityEqualizer1.this, "\"" + presetName + "\" has been saved", Toast.LENGTH_SHORT).show();

        // The newly saved preset becomes the current one and is persisted as its name.
        currentPreset = presetName;
        this.presetName.setText(currentPreset);
        saveCurrentPresetName();

    }

    @Override
    public void onDestroy() {
        // The binding made in onCreate is released whether or not it is connected now.
        unbindService(this);
        // Clearing the service reference after unbinding means any later use of it fails instead
        // of reaching the released service.
        isServiceConnected = false;
        neXPlayerService = null;
        Log.e(LOG_TAG, "onDestroy");
        super.onDestroy();
    }
}
