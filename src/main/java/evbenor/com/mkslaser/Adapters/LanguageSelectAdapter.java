/*
 * Turns a list of language names into ListView rows and recycles rows through a ViewHolder kept as
 * the view's tag. Every row is restyled on each bind, according to whether its position equals the
 * index given at construction.
 */
package evbenor.com.mkslaser.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import evbenor.com.mkslaser.R;

/**
 * Language rows for a ListView; the row at selected gets a check mark and bold accent text.
 */
public class LanguageSelectAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> datas;
    /**
     * There is no setter, so moving the highlight needs a new adapter. A value outside 0..size-1,
     * such as -1, highlights no row.
     */
    private int selected;

    public LanguageSelectAdapter(Context context, List<String> datas, int selected) {
        this.inflater = LayoutInflater.from(context);
        this.datas = datas;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ids are positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and given a holder as its tag; a recycled row brings its
        // holder back through getTag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_language_select, parent, false);
            holder = new ViewHolder();
            holder.language_name = convertView.findViewById(R.id.language_name);
            holder.language_check = convertView.findViewById(R.id.language_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Name, typeface, colour and check are set in both cases, because a recycled row still
        // carries the previous row's style.
        boolean isSelected = position == selected;
        holder.language_name.setText(datas.get(position));
        holder.language_name.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        // Both values are opaque ARGB constants; the first is the accent colour.
        holder.language_name.setTextColor(isSelected ? 0xFFFF6F00 : 0xFF212121);
        // INVISIBLE keeps the space of the check, so a row's layout does not shift when it becomes
        // selected.
        holder.language_check.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    static class ViewHolder {
        TextView language_name;
        TextView language_check;
    }
}
