/*
 * Feeds a list of couriers into checkable rows, greying out and disabling couriers that are not
 * running. The constructors pass straight through to ArrayAdapter, which holds the items. getView
 * reuses convertView when it is given and keeps the row's CheckedTextView in a ViewHolder stored
 * as the view's tag.
 */
package ru.drasazo.ordermachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.List;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.model.Courier;

public class CouriersAlertAdapter extends ArrayAdapter<Courier> {
    public CouriersAlertAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public CouriersAlertAdapter(@NonNull Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public CouriersAlertAdapter(@NonNull Context context, int resource, @NonNull Courier[] objects) {
        super(context, resource, objects);
    }

    public CouriersAlertAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull Courier[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public CouriersAlertAdapter(@NonNull Context context, int resource, @NonNull List<Courier> objects) {
        super(context, resource, objects);
    }

    public CouriersAlertAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<Courier> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            // Inflating with a null parent means the layout_ attributes on the root of list_item
            // are not applied from a parent.
            rowView = li.inflate(R.layout.list_item, null);
            holder = new ViewHolder(rowView);
            // The tag carries the holder, so a recycled row skips findViewById on the next call.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        Courier courier = getItem(position);
        // A running courier is drawn in primary black and a stopped one in grey, and the enabled
        // state follows the same flag.
        int dynamicColor = ContextCompat.getColor(getContext(),
            courier.getRunning() ? R.color.text_primary_black : R.color.grey_primary);
        holder.checkedTextView.setText(courier.getName());
        holder.checkedTextView.setTextColor(dynamicColor);
        holder.checkedTextView.setEnabled(courier.getRunning());
        return rowView;
    }

    /**
     * Caches the single CheckedTextView looked up from the row layout.
     */
    class ViewHolder {
        final CheckedTextView checkedTextView;

        public ViewHolder(View rootView) {
            checkedTextView = rootView.findViewById(R.id.list_item_checkedText);
        }
    }
}
