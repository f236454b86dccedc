/*
 * Feeds a list of events to a list view, one row per event, showing its name and a logo fetched
 * over the network. Rows are reused: a new row gets a ViewHolder stored as its tag, and each later
 * call on that row only rewrites the holder's views.
 */
package com.garbevia.tickets.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.garbevia.tickets.android.R;
import com.garbevia.tickets.android.models.Event;
import com.garbevia.tickets.android.webservices.VolleyHelper;

import java.util.List;

public class EventsAdapter extends ArrayAdapter<Event> {

    public EventsAdapter(Context context, List<Event> events) {
        super(context, R.layout.item_event, events);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so layout attributes on the row's root element are not
            // applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_event, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        Event event = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.name.setText(event.name);
        holder.logo.setDefaultImageResId(R.drawable.default_event);
        holder.logo.setErrorImageResId(R.drawable.default_event);
        // The name goes into the images_url string resource with spaces turned into '+', so
        // "Summer Fest" becomes "Summer+Fest"; event.name must not be null, since replace is
        // called on it.
        String imageUrl = getContext().getString(R.string.images_url,
                event.name.replace(' ', '+'));
        holder.logo.setImageUrl(imageUrl, VolleyHelper.getImageLoader());
        return convertView;
    }

    class ViewHolder {

        @BindView(R.id.event_logo)
        NetworkImageView logo;
        @BindView(R.id.event_name)
        TextView name;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
