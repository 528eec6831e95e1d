package ve.gob.cenditel.alertatemprana;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter over issue types: the selected view is a list_issue_item row whose firstLine
 * holds the issue name, and item ids are the issues' database ids.
 */
public class IssueListAdapter extends ArrayAdapter<IssueItem> {
    LayoutInflater inflater;

    public IssueListAdapter(Context context, int layoutId, List<IssueItem> listItem) {
        super(context, layoutId, listItem);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        // Issues are loaded ordered by _id, so spinner position 2 gives issue id 3 when ids start
        // at 1.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused. The dropdown rows
        // still come from the layoutId given to the constructor.
        View row = inflater.inflate(R.layout.list_issue_item, parent, false);
        ((TextView) row.findViewById(R.id.firstLine)).setText(getItem(position).toString());
        return row;
    }
}
