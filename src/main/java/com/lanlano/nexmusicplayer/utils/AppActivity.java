package com.lanlano.nexmusicplayer.utils;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens. It adds nothing to AppCompatActivity.
 */
public class AppActivity extends AppCompatActivity {
}
