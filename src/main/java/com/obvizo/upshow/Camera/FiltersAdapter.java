/*
 * Binds a list of Drawable thumbnails into RecyclerView rows, each an ImageView inflated from the
 * filter_item layout, and reports taps by list index to an optional listener. The backing list is
 * held by reference and can be swapped with updateObjects, and the item count and ids follow
 * whatever list is current.
 */
package com.obvizo.upshow.Camera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvizo.upshow.R;

import java.util.ArrayList;

public class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.FilterHolder> {


    /**
     * The callback receives the adapter position of the tapped thumbnail, so the caller maps it
     * back to its own filter list by index.
     */
    public interface OnClickFilterItemListener{
        void onClick(int position);
    }



    Context context;
    ArrayList<Drawable> objects;

    OnClickFilterItemListener mListener;

    /**
     * The list is stored as given, not copied, so later edits by the caller show up on the next
     * bind.
     */
    public FiltersAdapter(Context context, ArrayList<Drawable> objects) {
        this.context = context;
        this.objects = objects;
    }

    public void setOnClickListener(OnClickFilterItemListener listener) {
        mListener = listener;
    }


    public static class FilterHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnailView;

        public FilterHolder(View v) {
            super(v);
            thumbnailView = (ImageView) v.findViewById(R.id.filterItemThumbnailView);
        }

    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View root = LayoutInflater.from(context).inflate(R.layout.filter_item, parent, false);

        return new FilterHolder(root);
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, final int position) {

        // The position indexes straight into objects, so it must be below getItemCount, and the
        // click handler keeps this same position value.
        Drawable thumbnail = objects.get(position);
        holder.thumbnailView.setImageDrawable(thumbnail);

        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setOnClickListener is called is ignored rather than failing.
                if (mListener != null) {
                    mListener.onClick(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Only the reference is replaced; the RecyclerView shows the new thumbnails once it is told
     * the data changed, which this method does not do.
     */
    public void updateObjects(ArrayList<Drawable> arrayList) {
        objects = arrayList;
    }

    /**
     * The id equals the position, for example item 3 gets id 3, so ids follow the index and not
     * the drawable.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
