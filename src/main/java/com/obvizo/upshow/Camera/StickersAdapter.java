/*
 * Lists UPSticker entries as RecyclerView rows, loading each sticker's url with Picasso into an
 * ImageView from the sticker_item layout. A tap hands the Drawable that the ImageView currently
 * shows to an optional listener and logs an Amplitude event, so the listener gets the picture
 * itself rather than an index or a url. updateObjects swaps the backing list.
 */
package com.obvizo.upshow.Camera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amplitude.api.Amplitude;
import com.obvizo.upshow.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.StickerHolder> {


    /**
     * The listener receives the already loaded Drawable, so it does not need to fetch the sticker
     * again.
     */
    public interface OnClickStickerItemListener{
        void onClick(Drawable item);
    }



    Context context;
    ArrayList<UPSticker> objects;

    OnClickStickerItemListener mListener;

    public StickersAdapter(Context context, ArrayList<UPSticker> objects) {
        this.context = context;
        this.objects = objects;
    }

    public void setOnClickListener(OnClickStickerItemListener listener) {
        mListener = listener;
    }


    public static class StickerHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnailView;

        public StickerHolder(View v) {
            super(v);
            thumbnailView = (ImageView) v.findViewById(R.id.stickerItemThumbnailView);
        }

    }

    @Override
    public StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View root = LayoutInflater.from(context).inflate(R.layout.sticker_item, parent, false);

        return new StickerHolder(root);
    }

    @Override
    public void onBindViewHolder(final StickerHolder holder, int position) {

        // Picasso loads the url asynchronously, so the ImageView may not hold the picture yet when
        // this method returns.
        UPSticker sticker = objects.get(position);
        Picasso.with(context).load(sticker.url).into(holder.thumbnailView);


        // The holder is final so the handler can read the holder's image at tap time, not at bind
        // time.
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Drawable drawable = holder.thumbnailView.getDrawable();
                    // A tap before the image has loaded finds no drawable, so neither the listener
                    // nor the analytics event fires.
                    if (drawable != null) {
                        mListener.onClick(drawable);
                        Amplitude.getInstance().logEvent("Sticker picked on camera");
                    }
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Only the reference is replaced, and the caller must signal the data change for the
     * RecyclerView to redraw.
     */
    public void updateObjects(ArrayList<UPSticker> arrayList) {
        objects = arrayList;
    }

    /**
     * The id equals the position, for example item 2 gets id 2.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
