/*
 * Shows one album's cover in a square card with a blurred copy of it behind, sized to fit between
 * the system and action bars. Its owner sets the album id through setAlbumId before the fragment
 * resumes, and onResume then loads the art from the media store's album-art URI. If loading fails,
 * a bundled drawable is used instead and an extra dark overlay is shown. The bottom margin below
 * the art comes from a stored preference that setAlbumArtMarginHeight writes only while the stored
 * value is still 0.
 */
package com.lanlano.nexmusicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.utils.BlurUtils.BlurBuilder;

public class AlbumArtPlaceHolderFragment extends Fragment {

    private ImageView albumArt;
    private ImageView albumArtBG;

    private RelativeLayout albumArtContainer;

    /**
     * Defaults to 0 and is used only in onResume, so setAlbumId must be called before the fragment
     * resumes to show the right art.
     */
    private long albumId;

    private FragmentActivity context;

    private int albumArtMarginHeight = 0;

    private View extraBlack;

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The loader must be initialised before the loadImageSync calls in setAlbumArt.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_player_art_view, container, false);
        final CardView cardView = v.findViewById(R.id.cardView);
        albumArtContainer = v.findViewById(R.id.albumArtContainer);
        albumArt = v.findViewById(R.id.albumArt);
        albumArtBG = v.findViewById(R.id.albumArtBG);

        extraBlack = v.findViewById(R.id.extraBlack);

        // The stored value replaces any margin given earlier through the setter, and it is 0 if
        // nothing has been stored yet.
        albumArtMarginHeight = prefs.getInt("albumArtMarginHeight1", 0);
        Log.e("albumArtMarginHeight", String.valueOf(albumArtMarginHeight));

        setAlbumArtSize(cardView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        setAlbumArt(albumId);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.e("AlbumId", String.valueOf(albumId));
        }
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setAlbumArtMarginHeight(int albumArtMarginHeight, Context context) {
        this.albumArtMarginHeight = albumArtMarginHeight;

        // Preferences are taken from the given context, so the setter works even before onCreate
        // has set prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Only the first nonzero value sticks: after a call with 120, a later call with 80 changes
        // the field but not the stored 120, and onCreateView then reads 120.
        if (prefs.getInt("albumArtMarginHeight1", 0) == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("albumArtMarginHeight1", albumArtMarginHeight);
            editor.apply();
        }
    }

    private void setAlbumArtSize(CardView cardView) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;

        // get status bar height
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the resource does not exist, and the status bar height then
        // stays 0.
        if (resourceId > 0)
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);


        // get action bar height
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        // get navigation bar height
        int navigationBarHeight = NeX.getNavigationBarHeight(getActivity());

        // Example: a screen 1920 px high, a 72 px status bar, a 168 px action bar, a 144 px
        // navigation bar and a 0 margin give a card height of 1536.
        int cardViewHeight = screenHeight - (statusBarHeight +
                actionBarHeight + navigationBarHeight + albumArtMarginHeight);

        // The square's side is the smaller of the width and the card height, minus 36 dp.
        // Continuing the example, width 1080 is under 1536, so at density 3 the side is 1080 − 108
        // = 972 px.
        screenWidth = (screenWidth < cardViewHeight) ? screenWidth - NeX.dpToPx(context, 36) : cardViewHeight - NeX.dpToPx(context, 36);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
        params.height = screenWidth;
        params.width = screenWidth;
        cardView.requestLayout();

        params = (RelativeLayout.LayoutParams) albumArtContainer.getLayoutParams();
        // The top margin clears the status and action bars; the bottom margin clears the
        // navigation bar plus the extra margin.
        params.setMargins(0, statusBarHeight + actionBarHeight, 0, navigationBarHeight + albumArtMarginHeight);
        albumArtContainer.setLayoutParams(params);
    }

    private void setAlbumArt(long albumId) {

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        // This is a synchronous load on the calling thread, here the main thread from onResume. A
        // null result sends the code to the fallback branch.
        Bitmap albumArtBitmap = ImageLoader.getInstance().loadImageSync(albumArtUri.toString());

        Bitmap blurBitmap;

        if (albumArtBitmap != null) {
            blurBitmap = BlurBuilder.blur(getActivity(), albumArtBitmap);

            if (extraBlack.getVisibility() == View.VISIBLE)
                extraBlack.setVisibility(View.GONE);

        } else {
            albumArtBitmap = ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.img);
            blurBitmap = BlurBuilder.blur(getActivity(), albumArtBitmap);

            if (extraBlack.getVisibility() == View.GONE)
                extraBlack.setVisibility(View.VISIBLE);
        }

        albumArt.setImageBitmap(albumArtBitmap);
        albumArtBG.setImageBitmap(blurBitmap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the bitmaps lets them be freed when the fragment is destroyed.
        albumArt.setImageBitmap(null);
        albumArtBG.setImageBitmap(null);
    }
}
