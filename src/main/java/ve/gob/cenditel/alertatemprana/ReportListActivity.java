/*
 * Lists the reports stored on the device and lets the user resend or delete each one, start a new
 * report or log out. onCreate opens the local database, loads every report into a
 * ReportListAdapter and closes the database again. A long press opens a context menu chosen by the
 * report's status. The chosen action either re-encrypts and posts the stored report through the
 * same AES-plus-RSA path as the report form, or asks for confirmation and deletes the report.
 * After any post finishes, the screen is relaunched through goToReportListActivity so the list
 * reflects the new status.
 */
package ve.gob.cenditel.alertatemprana;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * Activity asociado a la pantalla de listado de reportes
 *
 */
public class ReportListActivity extends ActionBarActivity {

	ListView listView;
	/**
	 * Kept as a field so deleteReport can drop a row in place without reloading the list from the
	 * database.
	 */
	ReportListAdapter adapter;
	GlobalClass globalVariable;
	DataBaseHelper ATDB;
	ImageView selectedImgStatus;
	ProgressDialog prgDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_list);
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(0xFFFF6600));
		
		prgDialog = new ProgressDialog(this);
		prgDialog.setMessage("Enviando reporte...");
		// Not cancelable, so the user cannot dismiss the dialog before the request's onFinish
		// callback closes it.
		prgDialog.setCancelable(false);
		
		TextView titulo = (TextView)findViewById(R.id.titulo);
		titulo.setText("");
		listView = (ListView)findViewById(R.id.reports_list);
		registerForContextMenu(listView);

		ATDB = new DataBaseHelper(this);
		try {
			ATDB.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		try {
			ATDB.openDataBase();
		} catch(SQLException sqle) {
			throw sqle;
		}
		
		// The reports are read once per onCreate. Afterwards the list changes only when the screen
		// is recreated or through adapter.remove.
		List<ReportItem> list = ATDB.getAllReports();

		adapter = new ReportListAdapter(this, R.layout.list_report_item, list);

		listView.setAdapter(adapter);
		ATDB.close();

		registerForContextMenu(listView);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Both handled actions fall through to return true. Any other item is left to the
	    // superclass.
	    switch (item.getItemId()) {
	        case R.id.action_make_report:
	        	goToMakeReportActivity();
	            break;
	        case R.id.action_logout:
	        	logout();
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	/**
	 * Clears every key in the preferences file named by SplashScreenActivity.preferences. commit
	 * writes synchronously, so the splash screen already sees the cleared values. finish then
	 * takes this screen off the back stack.
	 */
	public void logout(){
		SharedPreferences settings = getSharedPreferences(SplashScreenActivity.preferences, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
        final Intent splash = new Intent(getApplicationContext(), SplashScreenActivity.class);
        splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(splash);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.report_list_actions, menu);
	    return true;
	}
	
	public void goToMakeReportActivity(){
		// A new report starts from MainActivity. CLEAR_TOP removes anything stacked above an
		// existing instance of it.
		final Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		
		// Only the reports list gets a menu, and info.position indexes the adapter row that was
		// long-pressed. Status 0 gets the full contextual menu and any other status gets the
		// reduced one. A successful post sets the status to 1.
		if (v.getId()==R.id.reports_list) {
			AdapterView.AdapterContextMenuInfo info =
		    (AdapterView.AdapterContextMenuInfo) menuInfo;
			ReportItem reportItem = (ReportItem) listView.getItemAtPosition(info.position);
			menu.setHeaderTitle("Opciones");
			if (reportItem.getStatus()==0){
		    	inflater.inflate(R.menu.report_list_contextual_menu, menu);
		    }
			else{
				inflater.inflate(R.menu.report_list_contextual_menu_min, menu);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info =
		    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu item carries the same AdapterContextMenuInfo, so the report is looked up again
		// by the same list position.
		ReportItem reportItem = (ReportItem) listView.getItemAtPosition(info.position);
		switch (item.getItemId()) {
			case R.id.action_resend_report:
				resendReport(reportItem);
				break;
			case R.id.action_delete_report:
				deleteReport(reportItem);
				break;
			default:
				result =  super.onContextItemSelected(item);
				break;
		}
		return result;
	
	}
	
	/**
	 * Rebuilds the payload from the stored row rather than from the on-screen item. Column 1 is
	 * sent as parish, column 2 as issue and column 3 as the comment.
	 */
	public void resendReport(ReportItem reportItem){
		
		Cursor reportCc = ATDB.getReport(reportItem.get_id());
		
		globalVariable = (GlobalClass) getApplicationContext();
        String account_id = globalVariable.getAccountId();
        String appPath = this.getApplicationInfo().dataDir;
        // Parish and issue are inserted as raw column text, so they land in the JSON unquoted.
        // Only the comment is escaped by JSONObject.quote.
        String textToEncrypt = "{\"parish\":"+reportCc.getString(1)+",\"issue\":"+reportCc.getString(2)+
        		",\"account\":"+account_id+",\"comment\":"+JSONObject.quote(reportCc.getString(3))+"}";
        // The cursor is closed as soon as the three values have been read into the string.
        reportCc.close();
        String publicKeyPath = appPath + "/public.der";
        
		SessionIdentifierGenerator sig = new SessionIdentifierGenerator();
        String simEncryptKey = sig.nextSessionId();
        // 130 random bits in base 32 give up to 26 characters from 0-9 and a-v. The first 16
        // become the 16-byte AES-128 session key.
        simEncryptKey = simEncryptKey.substring(0, 16);
        
        String simEncryptedKey = encryptWithRSAPublicKey(publicKeyPath,simEncryptKey);
		// Unlike the report form, a failed key wrap leaves the user on this screen, and the stored
		// report keeps its status.
		if (simEncryptedKey == null) {
			Toast.makeText(getApplicationContext(), "La alerta no fue enviada reintentelo mas tarde.", Toast.LENGTH_LONG).show();
			return;
		}
        String encryptedText = encryptWithAESKey(simEncryptKey,textToEncrypt);
        // Base64.DEFAULT line breaks are replaced by [br] so both values fit inside JSON strings.
        String jsonParams = "{\"report\":\"" + encryptedText.replace("\n", "[br]") + "\",\"key\":\""+simEncryptedKey.replace("\n", "[br]")+"\"}"; 
        
        ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(jsonParams.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // The report's own local id is passed along so a successful post updates that row's
        // status.
        invokeWS(entity, reportItem.get_id());
	}
	
	/**
	 * Asks for confirmation first. Cancelar just closes the dialog. Eliminar calls
	 * ATDB.deleteReport, where a result of 0 is treated as nothing deleted; any other result
	 * removes the row from the adapter so the list updates at once.
	 */
	public void deleteReport(final ReportItem reportItem){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ALERTA")
			   .setMessage("¿Desea eliminar el reporte?")
			   .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog,int id) {
					   dialog.cancel();
		           }
			   })
			   .setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog,int id) {
					   if(ATDB.deleteReport(reportItem.get_id())==0){
						   Toast.makeText(ReportListActivity.this, "Reporte no eliminado", Toast.LENGTH_LONG).show();  
					   }
					   else{
						   Toast.makeText(ReportListActivity.this, "Reporte eliminado", Toast.LENGTH_LONG).show();
						   adapter.remove(reportItem);
					   }
				   }
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Posts the body as application/json to url_web_service and shows the non-cancelable progress
	 * dialog until onFinish.
	 */
	public void invokeWS(ByteArrayEntity entity, final int id) {
		// Show Progress Dialog
		prgDialog.show();
		// Make RESTful webservice call using AsyncHttpClient object
		AsyncHttpClient client = new AsyncHttpClient(false,80,443);

		// The client is built with port 80 for http and port 443 for https.
		client.post(this, getString(R.string.url_web_service), entity, "application/json",
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						// Initiated the request
					}

					// When the response returned by REST has Http
					// response code '200'
					@Override
					public void onSuccess(int statusCode,
							Header[] headers, byte[] response) {
						Toast.makeText(getApplicationContext(),R.string.alert_send, Toast.LENGTH_LONG).show();
		        		// id is the resent report's local id. Status 1 switches it to the reduced
		        		// context menu from then on.
		        		ATDB.setReportStatus(id, 1);
					}

					// When the response returned by REST has Http
					// response code other than '200' such as '404',
					// '500' or '403' etc
					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] errorResponse, Throwable e) {
						
						Toast.makeText(
								getApplicationContext(),
								"La alerta no fue enviada reintentelo mas tarde.", 
								Toast.LENGTH_LONG)
								.show();
					}

					// Called when request is retried
					@Override
					public void onRetry(int retryNo) {
						// Called when request is retried
						Toast.makeText(getApplicationContext(),
								"Retry.",
								Toast.LENGTH_LONG).show();
					}

					// Called when request is finished
					@Override
					public void onFinish() {
						// Completed the request (either success or
						// failure)
						prgDialog.dismiss();
						// Runs after both success and failure. With the default launch mode,
						// CLEAR_TOP finishes this list instance and creates a new one, whose
						// onCreate reloads the reports and shows the updated status.
						goToReportListActivity();
					}
				});
	}
	
	public void goToReportListActivity(){
		final Intent reportListIntent = new Intent(getApplicationContext(), ReportListActivity.class);
		reportListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(reportListIntent);
	}
	
/**
 * Loads the DER public key from the given path, encrypts the text with RSA and PKCS#1 v1.5
 * padding, and returns Base64 text. Caught failures are logged, and whenever no ciphertext results
 * the method returns null.
 */
public String encryptWithRSAPublicKey(String pubKeyFileName,String textToEncrypt){
		
        File pubKeyFile = new File(pubKeyFileName);

        // The array is sized to the file's length and readFully fills it completely. A missing
        // file gives length 0 and an empty array.
        byte[] pubKeyBytes = new byte[(int)pubKeyFile.length()];
        DataInputStream dis;
		try {
			dis = new DataInputStream(new FileInputStream(pubKeyFile));
			dis.readFully(pubKeyBytes);
        	dis.close();
		} catch (FileNotFoundException e) {
			Log.e("error", "Archivo" + pubKeyFileName +" no encontrado");
		} catch (IOException e) {
			Log.e("error", "Error al leer el archivo" + pubKeyFileName);
		}
        
        RSAPublicKey pubKey = null;
		X509EncodedKeySpec spec = new X509EncodedKeySpec(pubKeyBytes);
		KeyFactory kf;
		String algorithm = "RSA";
		try {
			kf = KeyFactory.getInstance(algorithm);
			pubKey = (RSAPublicKey)kf.generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
			Log.e("error", "Algoritmo " + algorithm + " no encontrado");
		} catch (InvalidKeySpecException e) {
			Log.e("error", "Especificación de llave invalida");
		}
		
		byte[] encryptedBytes = null;
		try {
			String transform = "RSA/ECB/PKCS1PADDING";
			Cipher cipher = Cipher.getInstance(transform); 
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			// PKCS#1 v1.5 allows at most the key size in bytes minus 11 of plaintext, for example
			// 245 bytes for a 2048-bit key. The 16-byte session key fits easily.
			encryptedBytes = cipher.doFinal(textToEncrypt.getBytes());

		} catch (NoSuchAlgorithmException e) {
			Log.e("error","El algoritmo de cifrado especificado no es válido");
		}  catch (NoSuchPaddingException e) {
			Log.e("error","El padding especificado no es válido");
		} catch (InvalidKeyException e) {
			Log.e("error", "La llave suministrada no es válida");
		} catch (IllegalBlockSizeException e) {
			Log.e("error", "Se produjo un error por tamaño invalido de bloque");
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		String encryptedString = encryptedBytes == null ? null : Base64.encodeToString(encryptedBytes,Base64.DEFAULT);
		
        return encryptedString;
		
	}
	
	/**
	 * AES-128 in ECB mode with PKCS5 padding, keyed by the first 16 bytes of simKey. The
	 * ciphertext is the input rounded up to a multiple of 16, for example 70 bytes to 80, then
	 * Base64-encoded with line breaks.
	 */
	public String encryptWithAESKey(String simKey, String textToEncrypt){
		
		Key aesKey = new SecretKeySpec(simKey.getBytes(), 0, 16, "AES");
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	    try {
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
	    byte[] encryptedBytes = null;
		try {
			encryptedBytes = cipher.doFinal(textToEncrypt.getBytes());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		String encryptedText = Base64.encodeToString(encryptedBytes,Base64.DEFAULT);
		return encryptedText;
	}
	
	/**
	 * Each generator holds its own SecureRandom, and resendReport creates a new generator for
	 * every resend.
	 */
	public final class SessionIdentifierGenerator {
		 private SecureRandom random = new SecureRandom();

		 public String nextSessionId() {
		   return new BigInteger(130, random).toString(32);
		 }
	}

}
