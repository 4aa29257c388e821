package com.lanlano.nexmusicplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.lanlano.nexmusicplayer.utils.AppActivity;

import java.util.Calendar;
import java.util.Locale;

public class ActivityAbout extends AppActivity {

    /**
     * Key strings for the dialog type and the link targets; openDialog matches LICENSES, and the
     * URL constants are handed unchanged to openSocialMediaLink.
     */
    private static final String
        LICENSES = "licenses",
        FACEBOOK = "https://www.facebook.com/sam.carter",
        TWITTER = "https://www.twitter.com/Sam_Carter",
        INSTAGRAM = "https://www.instagram.com/sam_carter/",
        LINKEDIN = "https://www.linkedin.com/in/sam-carter/";

    /*---------------------------------------------------------------------------------------------
    ACTIVITY LIFECYCLE
    ---------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The action bar can be absent depending on the theme, so the up arrow is only enabled
        // when one exists; onOptionsItemSelected handles its tap.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ImageView appIcon = findViewById( R.id.appIcon );
        TextView appVersion = findViewById( R.id.appVersion );
        TextView copyright = findViewById( R.id.copyright );
        TextView feedback = findViewById( R.id.feedback );
        TextView licenses = findViewById(R.id.licenses);
        ImageView socialFacebook = findViewById(R.id.socialFacebook);
        ImageView socialTwitter = findViewById(R.id.socialTwitter);
        ImageView socialInstagram = findViewById(R.id.socialInstagram);
        ImageView socialLinkedIn = findViewById(R.id.socialLinkedIn);

        String appVersionStr = "2.5";
        // Prefixes the version string with v, so 2.5 is shown as v2.5.
        appVersion.setText(String.format(Locale.getDefault(), "v%s", appVersionStr));
        // The end year is read from the device clock each time the screen is created, so the range
        // needs no manual update.
        String s = "Copyright © 2018-" + Calendar.getInstance().get(Calendar.YEAR) + " Sam Carter";
        copyright.setText(s);

        final Animation scaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        final Animation scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);

        appIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener is set again on every tap, replacing the previous one, so the icon
                // shrinks with scaleDown and then grows back with scaleUp on the same view once
                // the first animation ends.
                scaleDown.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        v.startAnimation(scaleUp);
                    }
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                v.startAnimation(scaleDown);
            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // setType clears the data URI set just before, so the intent is matched by MIME
                // type message/rfc822 and carries the recipient, subject and an empty body as
                // extras.
                intent.setData(Uri.parse("mailto:"));
                intent.setType("message/rfc822");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "NeX v2.5 - Feedback");
                intent.putExtra(android.content.Intent.EXTRA_TEXT  , "");
                // Only launch if some installed app can handle the e-mail intent
                if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
                    ActivityAbout.this.startActivity(intent);
                else
                    Toast.makeText(v.getContext(), "No app to handle the Report. Please install an Email app client.", Toast.LENGTH_SHORT).show();

            }
        });

        licenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog(LICENSES);
            }
        });

        socialFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialMediaLink(FACEBOOK);
            }
        });

        socialTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialMediaLink(TWITTER);
            }
        });

        socialInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialMediaLink(INSTAGRAM);
            }
        });

        socialLinkedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialMediaLink(LINKEDIN);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow finishes the activity; the call still falls through to the superclass,
        // which also receives every other item.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void openDialog(String dialogType) {
        View v = View.inflate(this, R.layout.dialog_webview, null);
        WebView webView = v.findViewById(R.id.webView);
        // If the type matches neither branch, the title stays empty and the web view loads
        // nothing; the two checks are separate ifs, but the keys differ, so at most one runs.
        String title = "";

        if (dialogType.equals("change_log")) {
            webView.loadUrl("file:///android_asset/change_log.html");
            title = "Change Log";
        }

        if (dialogType.equals(LICENSES)) {
            webView.loadUrl("file:///android_asset/third_party_licenses.html");
            title = "Third Party Licenses";
        }

        // The builder context is wrapped in the MyAlertDialog2 style, so the dialog takes that
        // theme rather than the activity's own.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialog2));
        builder.setTitle(title).setView(v).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openSocialMediaLink(String socialMediaLink) {
        // Passes the parsed URI to whichever installed app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(socialMediaLink));
        startActivity(intent);
    }
}
