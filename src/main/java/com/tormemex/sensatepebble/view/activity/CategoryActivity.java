/*
 * Builds the screen for one track category, named by the "category" string extra. That name drives
 * two things: a switch that picks the header image, title and description strings and a dark/light
 * colour pair, and the list of tracks passed to a two-column grid adapter. The dark colour is
 * applied to the panel, toolbar and status bar, and the light one to the text labels. A tapped
 * track comes back through selectedTrack, which opens TrackActivity with that track's id.
 */
package com.tormemex.sensatepebble.view.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.Track;
import com.tormemex.sensatepebble.model.disk.TrackList;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class CategoryActivity extends AppCompatActivity implements SelectedTrackInterface {

    /**
     * Created once in onCreate from the category's track list, with this activity serving as both
     * context and selection callback.
     */
    TrackRecyclerViewAdapter adapter;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Track Category",null);

        // The category name must match one of the four switch labels exactly; otherwise the
        // resource id and both colours stay 0, which is transparent, and the labels keep their
        // layout text.
        Intent intent = getIntent();
        String category = intent.getStringExtra("category");
        toolbar.setTitle(category);

        TextView titleLabel = findViewById(R.id.titleLabel);
        TextView descLabel = findViewById(R.id.descLabel);
        View categoryView = findViewById(R.id.category);

        int backgroundRes = 0;
        int categoryColor = 0;
        int color = 0;
        // Each case sets all five outputs together, so adding a category means adding a full case
        // here and a matching track list in TrackList.
        switch (category) {
            case "Nature":
                backgroundRes = R.drawable.background_nature;
                categoryColor = getResources().getColor(R.color.colorVeryDarkGreen);
                color = getResources().getColor(R.color.colorAvocado);
                titleLabel.setText(getString(R.string.category_nature));
                descLabel.setText(getString(R.string.category_nature_info));
                break;
            case "Breathe":
                backgroundRes = R.drawable.background_breath;
                categoryColor = getResources().getColor(R.color.colorNavy);
                color = getResources().getColor(R.color.colorRobinsEgg);
                titleLabel.setText(getString(R.string.category_breath));
                descLabel.setText(getString(R.string.category_breath_info));
                break;
            case "Sacred Spaces":
                backgroundRes = R.drawable.background_sacred;
                categoryColor = getResources().getColor(R.color.colorVeryDarkBrown);
                color = getResources().getColor(R.color.colorTangerine);
                titleLabel.setText(getString(R.string.category_sacred));
                descLabel.setText(getString(R.string.category_sacred_info));
                break;
            case "Space & Time":
                backgroundRes = R.drawable.background_space;
                categoryColor = getResources().getColor(R.color.colorDarkIndigo);
                color = getResources().getColor(R.color.colorSkyBlue);
                titleLabel.setText(getString(R.string.category_space));
                descLabel.setText(getString(R.string.category_space_info));
                break;
        }

        categoryView.setBackgroundColor(categoryColor);
        toolbar.setBackgroundColor(categoryColor);
        titleLabel.setTextColor(color);
        descLabel.setTextColor(color);

        ImageView headerImageView = findViewById(R.id.headerImageView);
        headerImageView.setImageResource(backgroundRes);

        // Set up RecyclerView
        RecyclerView rv = findViewById(R.id.trackGrid);
        // Two columns; nested scrolling is turned off so the grid scrolls with its enclosing
        // scroll container instead of separately.
        rv.setLayoutManager(new GridLayoutManager(this, 2));
        rv.setNestedScrollingEnabled(false);

        // The same category string used for styling selects the tracks, so the header and the grid
        // always describe the same category.
        ArrayList<Track> trackList = TrackList.getTrackList(category);
        adapter = new TrackRecyclerViewAdapter(trackList, this, this);
        rv.setAdapter(adapter);

        // Colouring the status bar needs API 21, and the system-bar flag must be set before the
        // colour takes effect; older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(categoryColor);
        }
    }

    @Override
    public void selectedTrack(Track track) {
        Intent intent = new Intent(this, TrackActivity.class);
        intent.putExtra("id", track.getId());
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the grid on return from a track screen so that cells are repainted with current
        // state.
        RecyclerView rv = findViewById(R.id.trackGrid);
        rv.invalidate();
    }
}
