/*
 * Binds each PrinterFiles entry of the given list to a file_list_item row and forwards row taps to
 * the listener set with setOnItemClick. The list is read at bind time, so callers change it and
 * then notify the adapter.
 */
package evbenor.com.mkslaser.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;

/**
 * Rows of the device's files (name and size); a tap reports the row view, its file and position.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {
    /**
     * This is the caller's list, not a copy; getItemCount and binding read it directly.
     */
    private List<PrinterFiles> mList;
    private OnRecyclerViewOnClickListener onItemClickListener;

    public FileListAdapter(List<PrinterFiles> list) {
        this.mList = list;
    }

    public void setOnItemClick(OnRecyclerViewOnClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final PrinterFiles file = mList.get(position);
        holder.nameView.setText(file.getFileName());
        // getSize() is passed as the format argument of file_list_size, so that string resource
        // decides the wording around the size.
        holder.sizeView.setText(holder.itemView.getContext().getString(R.string.file_list_size, file.getSize()));
        // A new listener is made on each bind and captures this row's file, so a recycled row
        // reports the file it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing. The position is read at tap time, so it
                // follows moves; it is RecyclerView.NO_POSITION (-1) if the row was removed and
                // not yet laid out again.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, file, holder.getBindingAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView sizeView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.file_item_name);
            sizeView = itemView.findViewById(R.id.file_item_size);
        }
    }
}
