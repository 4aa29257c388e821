/*
 * Provides the equalizer screen, which loads its layout only after the player service is bound
 * because every control reads from or writes into that service. Ten band sliders, four round knobs
 * and a line chart mirror one another: moving a slider redraws its chart point and sets the
 * matching equalizer band, and turning a knob changes bass boost, virtualizer, channel balance or
 * pre-amp. Every setting is saved to default shared preferences so it can be restored on the next
 * visit. Presets come from the service's built-in list plus user presets kept as a Gson JSON list,
 * and an on/off switch enables or disables every control together.
 */
package com.lanlano.nexmusicplayer;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlano.nexmusicplayer.adapters.PresetsAdapter;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.GraphData;
import com.lanlano.nexmusicplayer.models.Preset;
import com.lanlano.nexmusicplayer.utils.equalizer.NeXEqualizerUtil;
import com.lanlano.nexmusicplayer.utils.equalizer.RoundKnob;
import com.lanlano.nexmusicplayer.utils.equalizer.VerticalSeekBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens to its own service binding and to knob rotation, so onRotate receives rotations from all
 * four knobs and tells them apart by view id.
 */
public class ActivityEqualizer extends AppCompatActivity implements ServiceConnection, RoundKnob.RoundKnobButtonListener {
    private static final String LOG_TAG = "ActivityEqualizer";

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * isActivityCreated stays false until init has finished, so a later onServiceConnected call
     * does not rebuild the screen; isEQSwitchOn mirrors the "isEQSwitchOn" preference.
     */
    private boolean isServiceConnected = false, isActivityCreated = false, isEQSwitchOn;

    public TextView presetName;
    private TextView knobBassPercent, preset, knobVirtualizerPercent,
            knobBalanceText, knobPreAmpPercent, save, reset, eqSwitchText;
    private ActionBar ab;

    //Service Instance
    private NeXPlayerService neXPlayerService;
    /**
     * Ten sliders, lowest frequency first; the array index is also the equalizer band index and
     * the chart x value.
     */
    private VerticalSeekBar[] bands;
    private RoundKnob knobBass, knobVirtualizer, knobBalance, knobPreAmp;
    private LineChart chart;
    /**
     * Holds one chart point per band, and its list is the one behind the drawn curve; points are
     * replaced in place, so it must always keep ten entries in band order.
     */
    private ArrayList<Entry> entries;
    private RelativeLayout eqSwitchButton;
    private ImageView eqSwitchBg;
    /**
     * Name shown for the active setting: a preset name, "Custom" after a manual slider drag, or
     * "Flat" after a reset.
     */
    private String currentPreset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and views are not set up here; init runs from onServiceConnected because band
        // ranges and effects all come from the service.
        isActivityCreated = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = new Intent(this, NeXPlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed, and the connection result comes back
        // through onServiceConnected.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        neXPlayerService = ((NeXPlayerService.MyBinder) service).getService();
        isServiceConnected = true;

        // Runs init only once, so the views and listeners are not built a second time when the
        // service connects again.
        if (!isActivityCreated) {
            init();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.e(LOG_TAG, "Service Disconnected");
        isServiceConnected = false;
    }

    private void init() {
        setContentView(R.layout.activity_equalizer);

        findViews();

        // With no saved values the switch starts off and the preset name defaults to "Flat".
        isEQSwitchOn = prefs.getBoolean("isEQSwitchOn", false);
        currentPreset = prefs.getString("currentPreset", "Flat");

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
        // The chart is built before the bands, because restoring a band's progress updates entries
        // and the chart through the slider listener.
        initChart();
        initBands();
        initKnobs();
        setListeners();

        isActivityCreated = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRotate(View v, int percentage) {
        // Strength is ten times the percentage, so 40% gives a bass boost strength of 400.
        if (v.getId() == knobBass.getId()) {
            knobBassPercent.setText(String.format(Locale.getDefault(), "%s%%", percentage));
            editor.putInt("EQBass", percentage);
            neXPlayerService.NeXBassBoost.setStrength((short) (percentage * 10));
        }

        if (v.getId() == knobVirtualizer.getId()) {
            knobVirtualizerPercent.setText(String.format(Locale.getDefault(), "%s%%", percentage));
            editor.putInt("EQVirtualizer", percentage);
            neXPlayerService.NeXVirtualizer.setStrength((short) (percentage * 10));
        }

        if (v.getId() == knobBalance.getId()) {
            // p is the distance from the centre scaled to 0..1: a percentage of 25 gives p = 0.5,
            // and since it is below 50 the left channel stays at 1.0 and the right drops to 0.5;
            // 75 gives setVolume(0.5, 1.0).
            float p = Math.abs((percentage - 50f) / 50f);
            knobBalanceText.setText(String.format(Locale.getDefault(), "%.2f", p));
            editor.putInt("EQBalance", percentage);

            if (percentage - 50 < 0) { //Should Turn Left
                neXPlayerService.NeXPlayer.setVolume(1.0f, 1.0f - p);
            } else { //Should Turn Right
                neXPlayerService.NeXPlayer.setVolume(1.0f - p, 1.0f);
            }
        }

        if (v.getId() == knobPreAmp.getId()) {
            knobPreAmpPercent.setText(String.format(Locale.getDefault(), "%s%%", percentage));
            editor.putInt("EQPreAmp", percentage);
            // Level is 1 plus percentage/100, so 0% keeps gain at 1.0 and 50% gives 1.5.
            neXPlayerService.NeXPreAmp.setLevel((percentage + 100f) / 100f);
        }

        // A single apply commits whichever key the matching branch above wrote.
        editor.apply();
    }

    private void findViews() {
        chart = findViewById(R.id.chart);
        presetName = findViewById(R.id.presetName);

        // Fixed at ten entries in low-to-high order; initChart and the preset loops depend on the
        // same count.
        bands = new VerticalSeekBar[10];
        bands[0] = findViewById(R.id.eq34);
        bands[1] = findViewById(R.id.eq62);
        bands[2] = findViewById(R.id.eq125);
        bands[3] = findViewById(R.id.eq250);
        bands[4] = findViewById(R.id.eq500);
        bands[5] = findViewById(R.id.eq1k);
        bands[6] = findViewById(R.id.eq2k);
        bands[7] = findViewById(R.id.eq4k);
        bands[8] = findViewById(R.id.eq8k);
        bands[9] = findViewById(R.id.eq16k);

        knobBass = findViewById(R.id.knobBass);
        knobVirtualizer = findViewById(R.id.knobVirtualizer);
        knobBalance = findViewById(R.id.knobBalance);
        knobPreAmp = findViewById(R.id.knobPreAmp);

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
        eqSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and saves it first, then toggleEQState updates the views and the
                // service with the new value.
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
            public void onClick(View v) {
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
        for (int i = 0; i < bands.length; i++) {
            // Slider progress runs from 0 to twice BAND_LEVEL_MAX, with the midpoint standing for
            // a band level of zero; that lets a non-negative progress express cut and boost.
            bands[i].setMax(neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX * 2);

            //Set EQ Switch To Equalizer Variable
            bands[i].setEnabled(isEQSwitchOn);

            // A final copy of the loop index, so each listener updates its own band and chart
            // point.
            final int index = i;
            bands[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps progress back to a signed band level and scales it to a chart value of
                    // -10..10 whatever BAND_LEVEL_MAX is; if BAND_LEVEL_MAX were 1500, progress
                    // 2250 gives level 750, div 150 and a chart value of 5.
                    int actualProgress = progress - neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX;
                    float div = (float) neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX / 10f;
                    float val = (float) actualProgress / div;
                    // Removing and re-inserting at the same index swaps the point without changing
                    // the order of the other nine.
                    entries.remove(index);
                    entries.add(index, new Entry((float) index, val));
                    chart.notifyDataSetChanged();
                    chart.invalidate();

                    // The chart still updates when the service has no equalizer; only the band
                    // level is skipped and logged.
                    if (neXPlayerService.NeXEQUtils.equalizer != null) {
                        neXPlayerService.NeXEQUtils.equalizer.setBandLevel((short) index, (short) actualProgress);
                    } else {
                        Log.e("EQ", "Is Null");
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Only a touch drag marks the setting as "Custom"; animated preset or reset
                    // changes do not call this, so they keep their preset name.
                    currentPreset = "Custom";
                    presetName.setText(currentPreset);
                    saveCurrentPresetName();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The band is saved once, when the drag ends, as raw progress rather than as a
                    // band level.
                    int progress = seekBar.getProgress();
                    editor.putInt("EQBand" + index, progress);
                    editor.apply();
                }
            });

            // Defaults to BAND_LEVEL_MAX, the centre position and a flat band; this call comes
            // after the listener is attached, so the restored value also reaches the chart and
            // equalizer.
            int progress = prefs.getInt("EQBand" + i, neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX);
            bands[i].setProgress(progress);
        }
    }

    private void initChart() {
        chart.setViewPortOffsets(0f, 0f, 0f, 0f);
        // The y range of ±12 leaves headroom over the ±10 that band values scale to.
        chart.getAxisLeft().setAxisMaximum(12f);
        chart.getAxisLeft().setAxisMinimum(-12f);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisLeft().setDrawLabels(false);
        chart.getAxisLeft().setDrawZeroLine(true);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setAxisMinimum(0f);
        chart.getXAxis().setAxisMaximum(9f);
        chart.getXAxis().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setScaleEnabled(false);
        chart.getDescription().setEnabled(false);

        // Ten points at x = 0..9, all at zero, as the starting flat curve that the sliders then
        // reshape.
        entries = new ArrayList<>();
        ArrayList<Entry> entries2 = new ArrayList<>();
        GraphData p1 = new GraphData(0, 0);
        GraphData p2 = new GraphData(1, 0);
        GraphData p3 = new GraphData(2, 0);
        GraphData p4 = new GraphData(3, 0);
        GraphData p5 = new GraphData(4, 0);
        GraphData p6 = new GraphData(5, 0);
        GraphData p7 = new GraphData(6, 0);
        GraphData p8 = new GraphData(7, 0);
        GraphData p9 = new GraphData(8, 0);
        GraphData p10 = new GraphData(9, 0);

        // A flat zero line drawn in gray behind the band curve as a reference.
        for (int i = 0; i < 11; i++) {
            entries2.add(new Entry(i, 0f));
        }

        entries.add(new Entry((float) p1.getX(), (float) p1.getY()));
        entries.add(new Entry((float) p2.getX(), (float) p2.getY()));
        entries.add(new Entry((float) p3.getX(), (float) p3.getY()));
        entries.add(new Entry((float) p4.getX(), (float) p4.getY()));
        entries.add(new Entry((float) p5.getX(), (float) p5.getY()));
        entries.add(new Entry((float) p6.getX(), (float) p6.getY()));
        entries.add(new Entry((float) p7.getX(), (float) p7.getY()));
        entries.add(new Entry((float) p8.getX(), (float) p8.getY()));
        entries.add(new Entry((float) p9.getX(), (float) p9.getY()));
        entries.add(new Entry((float) p10.getX(), (float) p10.getY()));

        LineDataSet set2 = new LineDataSet(entries, "");
        LineDataSet set3 = new LineDataSet(entries2, "");
        set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set2.setDrawCircles(false);
        if (isEQSwitchOn) {
            set2.setColor(Color.WHITE);
        } else {
            set2.setColor(Color.GRAY);
        }
        set2.setLineWidth(1.5f);
        set3.setDrawCircles(false);
        set3.setColor(Color.GRAY);

        ArrayList<ILineDataSet> iLineDataSets = new ArrayList<>();
        // The baseline is added first and the curve second, so toggleEQState finds the curve at
        // data set index 1.
        iLineDataSets.add(set3);
        iLineDataSets.add(set2);

        LineData lineData = new LineData(iLineDataSets);
        lineData.setDrawValues(false);
        lineData.setHighlightEnabled(false);
        chart.setData(lineData);
        chart.invalidate();
    }

    private void initKnobs() {
        knobBass.setListener(this);
        knobVirtualizer.setListener(this);
        knobBalance.setListener(this);
        knobPreAmp.setListener(this);

        knobBass.setEnabled(isEQSwitchOn);
        knobVirtualizer.setEnabled(isEQSwitchOn);
        knobBalance.setEnabled(isEQSwitchOn);
        knobPreAmp.setEnabled(isEQSwitchOn);

        knobBass.setRotorPercentage(prefs.getInt("EQBass", 0));
        knobVirtualizer.setRotorPercentage(prefs.getInt("EQVirtualizer", 0));
        knobBalance.setRotorPercentage(prefs.getInt("EQBalance", 50));
        knobPreAmp.setRotorPercentage(prefs.getInt("EQPreAmp", 0));
    }

    private void showPresets() {
        final ArrayList<Preset> presets = new ArrayList<>();
        for (int i = 0; i < neXPlayerService.NeXEQUtils.PRESETS.length; i++) {
            NeXEqualizerUtil.PresetInfo pi = neXPlayerService.NeXEQUtils.PRESETS[i];
            // Built-in presets carry band levels from the service and zero knob values, which
            // onItemClicked does not apply to the knobs.
            presets.add(new Preset(pi.name, false, pi.settings.bandLevels, 0, 0, 0, 0));
        }

        // User presets are appended after the built-ins, so a list position indexes this combined
        // list, built-ins first.
        if (prefs.getString("user_presets", null) != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Preset>>() {
            }.getType();
            ArrayList<Preset> userPresets = gson.fromJson(prefs.getString("user_presets", null), type);
            for (Preset p : userPresets) {
                presets.add(p);
            }
        }

        View view = View.inflate(this, R.layout.dialog_presets, null);
        RecyclerView rv = view.findViewById(R.id.rv);
        TextView close = view.findViewById(R.id.close);

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new PresetsAdapter(this, currentPreset, presets, new PresetsAdapter.onItemClickedListener() {
            @Override
            public void onItemClicked(int position) {
                // The chosen name is shown and saved before the sliders move.
                final Preset p = presets.get(position);
                currentPreset = p.getName();
                presetName.setText(currentPreset);
                saveCurrentPresetName();
                //Calculate Progress Target
                for (int i = 0; i < bands.length; i++) {
                    int targetProgress;

                    // user presets store raw progress, built-in ones store band levels
                    if (p.isUserCreated()) {
                        targetProgress = p.getBandValues()[i];
                    } else {
                        // A built-in level is shifted by BAND_LEVEL_MAX into slider progress; if
                        // BAND_LEVEL_MAX were 1500, a level of -300 becomes progress 1200.
                        targetProgress = p.getBandValues()[i] + neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX;
                    }

                    // Animating the "progress" property updates the slider over 100 ms, and each
                    // step goes through onProgressChanged, so the chart and equalizer follow the
                    // animation.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofInt(bands[i], "progress", targetProgress);
                    objectAnimator.setDuration(100);
                    objectAnimator.setInterpolator(new DecelerateInterpolator());
                    objectAnimator.start();
                    // The target value is saved straight away, without waiting for the animation
                    // to finish.
                    editor.putInt("EQBand" + i, targetProgress);
                    editor.apply();
                }

                // Only user presets hold knob positions; choosing a built-in leaves the knobs
                // where they were.
                if (p.isUserCreated()) {
                    knobBass.setRotorPercentage(p.getBassValue());
                    knobVirtualizer.setRotorPercentage(p.getVirtualizerValue());
                    knobBalance.setRotorPercentage(p.getBalanceValue());
                    knobPreAmp.setRotorPercentage(p.getPreAmpValue());
                }
            }
        }));

        // The dialog is created from a builder and shown before the close listener is attached;
        // that listener dismisses it.
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialog3))
                .setView(view).create();
        dialog.show();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void toggleEQState(boolean state) {
        if (state) {
            eqSwitchBg.setImageDrawable(getResources().getDrawable(R.drawable.eq_switch_on));
            eqSwitchText.setText(getString(R.string.on));

            // Index 1 is the band curve (set2); index 0 is the gray baseline, which keeps its
            // color.
            LineDataSet set = (LineDataSet) chart.getLineData().getDataSets().get(1);
            set.setColor(Color.WHITE);
            presetName.setTextColor(Color.WHITE);
            presetName.setText(currentPreset);
        } else {
            eqSwitchBg.setImageDrawable(getResources().getDrawable(R.drawable.eq_switch_off));
            eqSwitchText.setText(getString(R.string.off));

            LineDataSet set = (LineDataSet) chart.getLineData().getDataSets().get(1);
            set.setColor(Color.GRAY);
            presetName.setTextColor(Color.GRAY);
            presetName.setText("Off");
        }

        chart.invalidate();

        for (VerticalSeekBar b : bands) {
            b.setEnabled(state);
        }

        knobBass.setEnabled(state);
        knobVirtualizer.setEnabled(state);
        knobBalance.setEnabled(state);
        knobPreAmp.setEnabled(state);

        // After the views are updated, the on/off state is passed on to the service.
        neXPlayerService.toggleEQState(state);
    }

    private void resetEQ() {
        currentPreset = "Flat";
        presetName.setText("Flat");
        saveCurrentPresetName();

        for (int i = 0; i < bands.length; i++) {
            // BAND_LEVEL_MAX is the centre progress, that is band level zero, so every band
            // animates back to flat.
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(bands[i], "progress", neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX);
            objectAnimator.setDuration(100);
            objectAnimator.setInterpolator(new DecelerateInterpolator());
            objectAnimator.start();
            editor.putInt("EQBand" + i, neXPlayerService.NeXEQUtils.BAND_LEVEL_MAX);
            editor.apply();
        }

        // These are the same defaults initKnobs uses when nothing is saved: no bass or
        // virtualizer, centred balance, zero pre-amp.
        knobBass.setRotorPercentage(0);
        knobVirtualizer.setRotorPercentage(0);
        knobBalance.setRotorPercentage(50);
        knobPreAmp.setRotorPercentage(0);
    }

    private void saveCurrentPresetName() {
        editor.putString("currentPreset", currentPreset);
        editor.apply();
    }

    private void saveCurrentEQStateDialog() {
        View view = View.inflate(this, R.layout.dialog_save_preset, null);
        final EditText et = view.findViewById(R.id.presetName);
        TextView cancel = view.findViewById(R.id.cancel);
        TextView save = view.findViewById(R.id.save);

        //Initialize AlertDialog
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialog3))
                .setView(view).create();
        dialog.show();

        et.requestFocus();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et.getText().toString();
                // An empty name is refused with a toast, and the dialog stays open.
                if (!name.isEmpty()) {
                    if (prefs.getString("user_presets", null) != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<Preset>>() {
                        }.getType();
                        ArrayList<Preset> presets = gson.fromJson(prefs.getString("user_presets", null), type);

                        boolean isTaken = false;
                        // Names are compared exactly, case-sensitive, against stored user presets
                        // only; a taken name shows a toast and keeps the dialog open.
                        for (Preset p : presets) {
                            if (p.getName().equals(name)) {
                                isTaken = true;
                            }
                        }

                        if (!isTaken) {
                            saveCurrentEQState(name, presets);
                            dialog.dismiss();
                        } else {
                            Toast.makeText(ActivityEqualizer.this, "A preset with this name already exists.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // If no user presets are stored yet, a new empty list is started for the
                        // first one.
                        saveCurrentEQState(name, new ArrayList<Preset>());
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(ActivityEqualizer.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void saveCurrentEQState(String name, ArrayList<Preset> presets) {
        Gson gson = new Gson();
        // Raw slider progress is stored, cast to short, which is why onItemClicked applies user
        // preset values without any offset.
        short[] bandLevels = new short[bands.length];
        for (int i = 0; i < bands.length; i++) {
            bandLevels[i] = (short) bands[i].getProgress();
        }

        int bass = knobBass.getRotorPercentage();
        int virtualizer = knobVirtualizer.getRotorPercentage();
        int balance = knobBalance.getRotorPercentage();
        int preAmp = knobPreAmp.getRotorPercentage();

        // The new preset goes at the end of the list, and the whole list is written back as JSON
        // under "user_presets".
        presets.add(new Preset(name, true, bandLevels, bass, virtualizer, balance, preAmp));
        String json = gson.toJson(presets);
        editor.putString("user_presets", json);
        editor.apply();

        Toast.makeText(this, "\"" + name + "\" has been saved", Toast.LENGTH_SHORT).show();

        currentPreset = name;
        presetName.setText(currentPreset);
        saveCurrentPresetName();
    }

    @Override
    public void onDestroy() {
        // The binding made in onCreate is released whether or not it is connected now.
        unbindService(this);
        // The service reference is dropped along with the flag, so the destroyed activity holds no
        // link to the service.
        isServiceConnected = false;
        neXPlayerService = null;
        Log.e(LOG_TAG, "onDestroy");
        super.onDestroy();
    }
}
