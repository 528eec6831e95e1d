package ve.gob.cenditel.alertatemprana;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter over report items that inflates list_report_item rows and keys item ids to each report's
 * get_id value.
 */
public class ReportListAdapter extends ArrayAdapter<ReportItem> {
    LayoutInflater inflater;
    private List<ReportItem> data;
    HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

    public ReportListAdapter(Context context, int layoutId, List<ReportItem> listItem)
    {
        //Pasamos el ID de nuestro TextView que se va a utilizar por defecto a la clase padre
        super(context, layoutId, R.id.list_text, listItem);

        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        data = listItem;

        // Keyed by issue text, so two reports with the same issue keep only the id of the later
        // one in the list.
        for (int i = 0; i < listItem.size(); ++i) {
            mIdMap.put(listItem.get(i).getIssue(), listItem.get(i).get_id());
        }
    }

    @Override
    public long getItemId(int position) {
        ReportItem item = getItem(position);
        return item.get_id();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from get_id, so this holds only while every item's get_id is unique and does
        // not change.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused.
        View row = inflater.inflate(R.layout.list_report_item, parent, false);

        //Obtenemos el Objeto correspondiente segun la posicion
        ReportItem tempValues = data.get(position);
        TextView txvIssue = (TextView) row.findViewById(R.id.list_text);
        TextView txvComment = (TextView) row.findViewById(R.id.secondLine);
        TextView txvDatetime = (TextView) row.findViewById(R.id.date_text);
        ImageView imvIcon = (ImageView) row.findViewById(R.id.list_status);

        //Seteamos los valores a los plugins de la lista
        txvIssue.setText(tempValues.getIssue());
        txvComment.setText(tempValues.getComment());
        txvDatetime.setText(tempValues.getDatetime());

        // Only status 0 sets an icon; any other status keeps whatever drawable the layout declares
        // for list_status.
        if(tempValues.getStatus() == 0){
            imvIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_alert));
        }

        //Este metodo devuelve la vista personalizada para que sea añadida el adaptador
        return row;
    }

}
