/*
 * Supplies the rows of the server list view from a list of Server objects. It keeps the caller's
 * list object by reference, so changes to that object show once notifyDataSetChanged is called.
 * getView inflates a row the first time, caches its child views in a ViewHolder and reuses them
 * for recycled rows. Each row gets the country flag, or a default earth image when the country
 * code is unknown. The row whose sid matches the one stored in preferences gets a grey background,
 * and the full badge shows under the same limit check the activity uses.
 */
package com.ixlenia.fishvpn.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.data.Country;
import com.ixlenia.fishvpn.data.Server;
import com.ixlenia.fishvpn.utils.Utils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class ServerListAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to open the shared preferences.
     */
    private final Activity context;
    private final List<Server> list;

    public ServerListAdapter(Activity context,
                             List<Server> list) {
        super();
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Server getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id refers to a different server once the list
        // changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        // List.get throws IndexOutOfBoundsException for a position outside the list.
        final Server server = this.getItem(position);

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.drawer_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.serverImage = rowView.findViewById(R.id.item_img);
            viewHolder.serverName = rowView.findViewById(R.id.item_name);
            viewHolder.cityName = rowView.findViewById(R.id.item_city);
            viewHolder.isFull = rowView.findViewById(R.id.is_full);
            // Storing the holder on the row lets recycled rows skip the findViewById lookups.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // A server with no city name gets a 10 px top margin on its name; other rows get none, so a
        // reused row drops it.
        if (server.getCityName().isEmpty()) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, 10, 0, 0); // left, top, right, bottom
            viewHolder.serverName.setLayoutParams(llp);
        } else {
            viewHolder.serverName.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Preferences are read again for every row, so a newly stored sid or limit shows on the
        // next redraw.
        SharedPreferences prefs = context.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE);
        String recentSid = prefs.getString("SelectedServerSid", null);

        // Both branches set a color because recycled rows keep the last background; a null stored
        // sid highlights no row.
        if (recentSid != null && recentSid.equals(server.getSid())) {
            rowView.setBackgroundColor(Color.parseColor("#f5f5f5"));
        } else {
            rowView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        viewHolder.serverName.setText(server.getCountryName());
        viewHolder.cityName.setText(server.getCityName());

        Country country = Country.getCountryByISO(server.getCountryCode());
        int flag = R.drawable.earth;

        // getCountryByISO may return null for an unknown code, in which case the earth drawable
        // stays.
        if (country != null) flag = country.getFlag();
        viewHolder.serverImage.setImageResource(flag);

        // Mirrors the activity's click check: with a limit of 50, a count of 49 hides the badge
        // and 50 shows it. INVISIBLE keeps the badge's space, so the row layout does not shift.
        if (server.getCount() < Utils.getMaxConnectNummber(prefs)) {
            viewHolder.isFull.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.isFull.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

    /**
     * Caches one row's child views; it is created once per inflated row and read back through the
     * row's tag.
     */
    class ViewHolder {
        RoundedImageView serverImage;
        TextView serverName;
        TextView cityName;
        TextView isFull;
    }
}
