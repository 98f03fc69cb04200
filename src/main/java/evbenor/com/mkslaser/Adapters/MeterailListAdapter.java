/*
 * Binds each drawable resource id of the given list to the image of a material_item row, and
 * forwards taps on that image to the listener set with setOnItemClick.
 */
package evbenor.com.mkslaser.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

/**
 * Grid of built-in material images; the list holds drawable resource ids. A tap on an image
 * reports the id as a decimal string.
 */
public class MeterailListAdapter extends RecyclerView.Adapter<MeterailListAdapter.ViewHolder> {

    /**
     * This is the caller's list, read directly when counting and binding.
     */
    private List<Integer> mList;
    private OnRecyclerViewOnClickListener onItemClickListener;

    public MeterailListAdapter(List<Integer> list) {
        this.mList = list;
    }

    public void setOnItemClick(OnRecyclerViewOnClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.material_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Each entry must be a valid drawable id, because it is passed to setImageResource as it
        // is.
        final int id = mList.get(position);
        holder.tv_image.setImageResource(id);
        // The listener sits on the image, not on the whole row, so only taps on the image report.
        // A new listener is made on each bind and captures this row's id.
        holder.tv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    // With no listener set, taps do nothing. The position is read at tap time and
                    // is -1 (NO_POSITION) if the row was removed before layout.
                    onItemClickListener.onItemClick(view, String.valueOf(id), holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView tv_image;

        ViewHolder(View itemView) {
            super(itemView);
            tv_image = itemView.findViewById(R.id.tv_image);
        }
    }
}
