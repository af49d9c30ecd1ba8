/*
 * Feeds the strings from R.array.categories to RecyclerView rows, each an image with a text label.
 * The row index picks the background image and label colour, and a tap reports the row's category
 * string to the SelectedCategoryInterface given at construction.
 */
package com.tormemex.sensatepebble.view.activity;

import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.sensatepebble.R;

public class TrackCategoryViewAdapter extends RecyclerView.Adapter<TrackCategoryViewAdapter.TrackCategoryViewHolder> {

    private Context context;
    /**
     * Loaded once in the constructor; its order must match the position cases in onBindViewHolder,
     * since colours and images are chosen by index, not by name.
     */
    private String[] categories;

    private final SelectedCategoryInterface categoryInterface;

    /**
     * Looks up the label and image once per inflated row; on API 21 and above the image is clipped
     * to a rounded rectangle with a 20-pixel corner radius, recomputed from the view's current
     * size each time the outline is requested.
     */
    public static class TrackCategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;

        public TrackCategoryViewHolder(RelativeLayout layout) {
            super(layout);

            textView = layout.findViewById(R.id.category_textview);
            imageView = layout.findViewById(R.id.category_image);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 20);
                    }
                };

                imageView.setOutlineProvider(viewOutlineProvider);
                imageView.setClipToOutline(true);
            }
        }
    }

    public TrackCategoryViewAdapter(Context c, SelectedCategoryInterface categoryInterface) {
        this.context = c;
        this.categories = this.context.getResources().getStringArray(R.array.categories);
        this.categoryInterface = categoryInterface;
    }


    /**
     * The click listener is attached once per holder, not on each bind; it reads the holder's
     * adapter position at tap time, so a recycled row reports the category it currently shows.
     */
    @Override
    public TrackCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create new view holder
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_category_item, parent, false);
        final TrackCategoryViewHolder vh = new TrackCategoryViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = vh.getAdapterPosition();

                // NO_POSITION is returned while the row's position is unknown, for example during
                // a pending layout change; the length check keeps the array index in range.
                if(position != RecyclerView.NO_POSITION && position < categories.length) {
                    // get row selected and return
                    categoryInterface.selectedCategory(categories[position]);
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(TrackCategoryViewHolder holder, int position) {
        holder.textView.setText(categories[position]);
        int imageId = 0;

        // Positions 0 to 3 get fixed images and text colours; any later position keeps imageId 0,
        // which clears the image, and keeps whatever text colour the recycled holder last had.
        switch (position) {
            case 0:
                imageId = R.drawable.background_nature;
                holder.textView.setTextColor(context.getResources().getColor(R.color.colorAvocado));
                break;
            case 1:
                imageId = R.drawable.background_space;
                holder.textView.setTextColor(context.getResources().getColor(R.color.colorSkyBlue));
                break;
            case 2:
                imageId = R.drawable.background_sacred;
                holder.textView.setTextColor(context.getResources().getColor(R.color.colorTangerine));
                break;
            case 3:
                imageId = R.drawable.background_breath;
                holder.textView.setTextColor(context.getResources().getColor(R.color.colorRobinsEgg));
                break;
        }

        holder.imageView.setImageResource(imageId);
    }

    @Override
    public int getItemCount() {
        // One row per string in the categories array.
        return categories.length;
    }

}
