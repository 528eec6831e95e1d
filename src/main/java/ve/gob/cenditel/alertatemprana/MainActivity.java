/*
 * Shows the states built from a string resource and opens the municipalities of the tapped state
 * by passing its id. The options menu leads to the saved reports, or logs out by clearing the
 * stored login and returning to the splash screen.
 */
package ve.gob.cenditel.alertatemprana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que muestra la lista de estados
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * The states come from states_array, whose order gives the database state ids 1 to N.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ActionBar bar = getSupportActionBar();
		// The action bar gets a solid opaque colour.
		bar.setBackgroundDrawable(new ColorDrawable(0xffff6600));

		final ListView ls = (ListView) findViewById(R.id.states_list);

		String[] statesArray = getResources().getStringArray(R.array.states_array);
		List<GeoItem> list = new ArrayList<GeoItem>();
		for (int i = 0; i < statesArray.length; i++) {
			// Ids start at 1, so the third entry gets id 3.
			list.add(new GeoItem(i + 1, statesArray[i]));
		}
		GeoListAdapter adapter = new GeoListAdapter(this, R.layout.list_text_image, list);
		ls.setAdapter(adapter);

		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(parent.getContext(), MunicipalitiesListActivity.class);
				// GeoListAdapter.getItemId returns the GeoItem id, so id here is position + 1 as a
				// long, passed on as state_id.
				intent.putExtra("state_id", id);
				startActivity(intent);
			}});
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
		// commit writes synchronously, so the splash screen started next finds no stored login and
		// shows the form.
		sharedpreferences.edit().clear().commit();
		Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
		// CLEAR_TOP drops any activities above an existing splash screen, and finish closes this
		// one too.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // The menu holds the report list and logout items handled in onOptionsItemSelected.
	    inflater.inflate(R.menu.making_report_actions, menu);
	    return true;
	}

	public void goToReportListActivity(){
		Intent intent = new Intent(getApplicationContext(), ReportListActivity.class);
		// With CLEAR_TOP an existing report list in the task is reused and the activities above it
		// are closed; otherwise a new one starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
