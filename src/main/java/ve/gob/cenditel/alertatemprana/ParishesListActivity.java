/*
 * Shows the parishes of one municipality as a tappable list and hands the complete place selection
 * to the report form. onCreate reads the state and municipality ids passed by
 * MunicipalitiesListActivity, loads the municipality's parishes from the bundled database through
 * DataBaseHelper, and closes it once the adapter holds the list. Tapping a row starts
 * ReportFormActivity with all three ids. The action bar menu leads to the report list or logs out
 * by clearing stored preferences.
 */
package ve.gob.cenditel.alertatemprana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

/**
 * Clase que muestra la lista de parroquias
 */
public class ParishesListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(0xffff6600));
		
		Bundle bundle = this.getIntent().getExtras();
		
		// state_id plays no part in the query and is only carried forward to the report form; both
		// ids are final so the listener can capture them.
		final long state_id = bundle.getLong("state_id");
		final long municipality_id = bundle.getLong("municipality_id");
		
		TextView tv = (TextView) findViewById(R.id.titulo_geolist);
		tv.setText("Seleccione parroquia:");
		
		final ListView ls=(ListView) findViewById(R.id.states_list);

		DataBaseHelper ATDB= new DataBaseHelper(this);
		
		//Abrimos la base de datos
		try {
			// createDataBase precedes openDataBase; an IOException is rethrown as an uncaught
			// Error, so onCreate fails.
			ATDB.createDataBase();
		} catch (IOException e) {
			throw new Error("Unable to create database");
		}
		try 	{
			ATDB.openDataBase();
		} catch(SQLException sqle){
			throw sqle;
		}
		
		// Parishes are looked up by municipality id alone; a missing extra reads as 0.
		List<GeoItem> list = ATDB.getParishesForMun(municipality_id);
		GeoListAdapter adapter = new GeoListAdapter(this, R.layout.list_text_image, list);
		ls.setAdapter(adapter);
		
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter's row id for the tapped item becomes the parish id; position is not
				// used.
				long parish_id = id;
				
				Intent intent = new Intent(parent.getContext(), ReportFormActivity.class);
				intent.putExtra("state_id", state_id);
				intent.putExtra("municipality_id", municipality_id);
				intent.putExtra("parish_id", parish_id);
				startActivity(intent);
			}});
		// The database can be closed now because the list is already in the adapter and the click
		// handler never queries it.
		ATDB.close();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	        case R.id.action_check_report:
	            goToReportListActivity();
	            return true;
	        case R.id.action_logout:
	            logout();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void logout(){
    	
 		SharedPreferences sharedpreferences = getSharedPreferences(SplashScreenActivity.preferences, Context.MODE_PRIVATE); 
 		SharedPreferences.Editor editor = sharedpreferences.edit();
 		// Wipes all saved keys and writes synchronously; then CLEAR_TOP returns to an existing
 		// splash screen and finish removes this one.
 		editor.clear();
 		editor.commit();
 		Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    finish();
 		
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.making_report_actions, menu);
	    return true;
	}

	/**
	 * CLEAR_TOP closes activities stacked above an existing ReportListActivity; this activity is
	 * not finished here.
	 */
	public void goToReportListActivity(){
        Intent intent = new Intent(getApplicationContext(), ReportListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
