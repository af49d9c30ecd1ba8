/*
 * Lists the track categories in a vertical RecyclerView and, when a row is tapped, opens
 * CategoryActivity with that category name in the "category" extra. The adapter receives this
 * activity as its SelectedCategoryInterface, so row taps come back through selectedCategory.
 */
package com.tormemex.sensatepebble.view.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.sensatepebble.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TrackCategoryActivity extends AppCompatActivity implements SelectedCategoryInterface {

    private TrackCategoryViewAdapter trackRecyclerViewAdapter;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_track_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        RecyclerView trackCategoryRecyclerView = findViewById(R.id.trackCategoryRecyclerView);
        // The activity is passed twice: as the Context the adapter reads resources from, and as
        // its click callback.
        trackRecyclerViewAdapter = new TrackCategoryViewAdapter(this, this);
        trackCategoryRecyclerView.setLayoutManager(linearLayoutManager);
        trackCategoryRecyclerView.setAdapter(trackRecyclerViewAdapter);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Track Categories", null);
    }

    @Override
    public void selectedCategory(String category) {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra("category", category);
        startActivity(intent);
    }

}
