package evbenor.com.mkslaser.Common;

import android.view.View;

import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;

/**
 * Item clicks of the lists and popups, one overload per kind of item.
 */
public interface OnRecyclerViewOnClickListener {
    /**
     * An implementer must define all three overloads; the static type of data decides which one a
     * call reaches.
     */
    void onItemClick(View view, String data, int position);

    void onItemClick(View view, FileInfo data, int position);

    void onItemClick(View view, PrinterFiles data, int position);
}
