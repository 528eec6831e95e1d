/*
 * Shows the municipalities of one state, chosen on the previous screen, as a tappable list and
 * passes the choice on to the parish list. onCreate reads the "state_id" extra, loads that state's
 * rows from the bundled database through DataBaseHelper into a GeoListAdapter, and closes the
 * database before any tap can arrive. A tap forwards the state id and the tapped row id to
 * ParishesListActivity. The action bar menu opens the report list or logs out.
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
 * Clase que muestra la lista de municipios
 */
public class MunicipalitiesListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(0xffff6600));
		
		Bundle bundle = this.getIntent().getExtras();
		
		// getLong returns 0 when the caller put no such extra; the value is final so the click
		// listener below can capture it.
		final long state_id = bundle.getLong("state_id");
		
		TextView tv = (TextView) findViewById(R.id.titulo_geolist);
		tv.setText("Seleccione municipio:");
		final ListView ls=(ListView) findViewById(R.id.states_list);
		
		DataBaseHelper ATDB= new DataBaseHelper(this);
		
		//Abrimos la base de datos
		try {
			// createDataBase must run before openDataBase; its IOException becomes an uncaught
			// Error, so onCreate fails rather than showing an empty list.
			ATDB.createDataBase();
		} catch (IOException e) {
			throw new Error("Unable to create database");
		}
		try 	{
			ATDB.openDataBase();
		} catch(SQLException sqle){
			throw sqle;
		}
		
		List<GeoItem> list = ATDB.getMunicipalitiesForState(state_id);
		GeoListAdapter adapter = new GeoListAdapter(this, R.layout.list_text_image, list);
		ls.setAdapter(adapter);	
		
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row id the adapter reports for the tapped item, not its position, becomes
				// the municipality id that the next screen queries parishes by.
				long municipality_id = id;
		        
				Intent intent = new Intent(parent.getContext(), ParishesListActivity.class);
				intent.putExtra("state_id", state_id);
				intent.putExtra("municipality_id", municipality_id);
				startActivity(intent);
		        
			}});
		// Closing here works because the adapter already holds the loaded list and the click
		// handler only builds an Intent, never touching the database.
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
 		// Removes every key in the shared preferences file and commits synchronously, so the
 		// splash screen starts with nothing stored.
 		editor.clear();
 		editor.commit();
 		Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
	    // CLEAR_TOP closes activities stacked above an existing SplashScreenActivity, and finish
	    // also drops this screen.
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

	public void goToReportListActivity(){
        Intent intent = new Intent(getApplicationContext(), ReportListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
	
}
