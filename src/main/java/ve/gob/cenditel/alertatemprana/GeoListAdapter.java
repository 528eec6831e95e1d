package ve.gob.cenditel.alertatemprana;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter over states, municipalities or parishes whose item ids are their database ids.
 */
public class GeoListAdapter extends ArrayAdapter<GeoItem> {

    public GeoListAdapter(Context context, int layoutId, List<GeoItem> listItem) {
        // Each name goes into the list_text view of a layoutId row.
        super(context, layoutId, R.id.list_text, listItem);
    }

    @Override
    public long getItemId(int position) {
        // With this, onItemClick receives the database id rather than the position.
        return getItem(position).getId();
    }
}
