/*
 * Binds each BucketItem's name into a card. On tap, the card opens videotompVideoActivity with
 * that name passed as the "bucketName" extra. The constructor casts the context to Activity to
 * read screen metrics and picks two or three columns from the bucket count. RecyclerView then
 * drives the view type, creation and binding methods.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.BucketItem;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity.videotompVideoActivity;

import java.util.ArrayList;

// Adapter to Show BucketItems in RecyclerView
public final class BucketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<BucketItem> buckets;
    public Context context;
    public int spanCount = 2;
    int screenHeight, screenWidth;
    private int adViewType = 2;
    private int postViewType = 1;

    public BucketAdapter(Context context, ArrayList<BucketItem> output) {
        this.buckets = output;
        this.context = context;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        // Set once here: three or fewer buckets give two columns, and four or more give three.
        if (buckets.size() >= 4) {
            spanCount = 3;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad and normal rows share this layout, so the binding step always receives a
        // BucketViewHolder.
        return new BucketViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.videotompitem_bucket_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == adViewType) {
        } else {
            final BucketViewHolder holderBucket = (BucketViewHolder) holder;
            // Only the title is bound; the image view is looked up but left as the layout sets it.
            holderBucket.title.setText(buckets.get(position).bucketName);

            holderBucket.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, videotompVideoActivity.class);
                    // The position captured at bind time picks the bucket, and only its name
                    // travels with the Intent, not its folderPath.
                    intent.putExtra("bucketName", buckets.get(position).bucketName);
                    context.startActivity(intent);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return buckets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Flagged entries return 2 and all others return 1; binding skips type 2.
        if (buckets.get(position).isAd) {
            return adViewType;
        }
        return postViewType;
    }

    public final class BucketViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView image;

        public BucketViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }
}
