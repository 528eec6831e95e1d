/*
 * Collects an issue and a free-text comment for a parish chosen on an earlier screen, saves them
 * as a local report and posts them encrypted to a web service. onCreate reads the three location
 * ids from the intent extras, fills the title and the issue spinner from the local database, and
 * then closes it. sendReport stores the report and builds a JSON body. It encrypts that body with
 * a fresh random AES key, wraps the key with the RSA public key read from public.der in the app's
 * data directory, and passes the result to invokeWS. The asynchronous response marks the stored
 * report as sent on success, and in every outcome the user returns to the report list.
 */
package ve.gob.cenditel.alertatemprana;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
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
 * Activity asociado a la pantalla para el envio de un nuevo reporte
 *
 */
public class ReportFormActivity extends ActionBarActivity {
	
	GlobalClass globalVariable;
	Spinner issues;
	EditText comment;
	DataBaseHelper ATDB;
	/**
	 * Location ids arrive as intent extras. State and municipality serve only the title path;
	 * parish_id is what goes into the saved and sent report.
	 */
	long state_id;
	long municipality_id;
	long parish_id;
	ProgressDialog prgDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_form);
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(0xFFFF6600));
				
		// The extras must carry all three keys, because Bundle.getLong quietly yields 0 for a
		// missing one.
		Bundle bundle = getIntent().getExtras();
		state_id = bundle.getLong("state_id");
		municipality_id =  bundle.getLong("municipality_id");
		parish_id =  bundle.getLong("parish_id");
		
		TextView	title = (TextView)findViewById(R.id.geo_position_path);
		issues = (Spinner)findViewById(R.id.issues_list);
		comment = (EditText)findViewById(R.id.issue_comment);
		
		prgDialog = new ProgressDialog(this);
		prgDialog.setMessage("Enviando reporte...");
		
		ATDB = new DataBaseHelper(this);
		try {
			// The database must be created before it is opened. An IOException here is rethrown as
			// an Error, so the screen cannot start without the database.
			ATDB.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		try {
			ATDB.openDataBase();
		} catch(SQLException sqle) {
			throw sqle;
		}
		
		String state_name = ATDB.getStateName(state_id);
		String municipality_name = ATDB.getMunicipalityName(municipality_id);
		String parish_name = ATDB.getParishName(parish_id);
		// Builds a breadcrumb from the three names, for example "A >> B >> C".
		title.setText(state_name + " >> " + municipality_name + " >> " + parish_name);
		
		List<IssueItem> list = ATDB.getAllIssues();
		
		// The spinner's selected item id is what sendReport sends as the issue, so it is whatever
		// id this adapter reports for each IssueItem.
		IssueListAdapter adapter = new IssueListAdapter(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		issues.setAdapter(adapter);
		issues.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
					
				String Name = ((TextView) selectedItemView.findViewById(R.id.firstLine))
	                      .getText().toString();
					 
				String OutputMsg = "Selected Company : \n\n"+ Name + "\n"+ Long.toString(id);
				Toast.makeText(getApplicationContext(), OutputMsg, Toast.LENGTH_LONG);
					
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
		ATDB.close();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_send_report:
	        	// The send action in the action bar triggers the whole store-encrypt-post
	        	// sequence.
	        	sendReport();
	            return true;
	        	
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.report_activity_actions, menu);
	    return true;
	}
	
	public void sendReport(){
		
		// Backticks, acute accents, and curly and straight double quotes are stripped before the
		// comment is both stored and encrypted.
		String comment_str = comment.getText().toString().replaceAll("[`´”“\"]","");
		long issue_id = issues.getSelectedItemId();
		
		// setReport stores the report locally and returns its row id. That id is passed on to
		// invokeWS so the success callback can update the same row's status.
		int id = ATDB.setReport(parish_id, issue_id, comment_str);
		
		globalVariable = (GlobalClass) getApplicationContext();
        String account_id = globalVariable.getAccountId();
        String appPath = this.getApplicationInfo().dataDir;
        // The body is built by concatenation. Parish, issue and account are inserted unquoted, and
        // only the comment is escaped by JSONObject.quote. For example, parish 12, issue 3,
        // account 7 and comment hola give {"parish":12,"issue":3,"account":7,"comment":"hola"}.
        String textToEncrypt = "{\"parish\":"+parish_id+",\"issue\":"+issue_id+
        		",\"account\":"+account_id+",\"comment\":"+JSONObject.quote(comment_str)+"}";
        String publicKeyPath = appPath + "/public.der";
        
		SessionIdentifierGenerator sig = new SessionIdentifierGenerator();
        String simEncryptKey = sig.nextSessionId();
        // 130 random bits written in base 32 give up to 26 characters from 0-9 and a-v. The first
        // 16 of them become the session key, one ASCII byte each, which is 16 bytes for AES-128.
        simEncryptKey = simEncryptKey.substring(0, 16);
        
        String simEncryptedKey = encryptWithRSAPublicKey(publicKeyPath,simEncryptKey);
		// A null result means the key file could not be read or the RSA step failed. The user is
		// told and sent to the list, and the report already written by setReport stays in the
		// local database with the status setReport gave it.
		if (simEncryptedKey == null) {
			Toast.makeText(getApplicationContext(), "La alerta no fue enviada reintentelo mas tarde.", Toast.LENGTH_LONG).show();
			goToReportListActivity();
			return;
		}
        String encryptedText = encryptWithAESKey(simEncryptKey,textToEncrypt);
        // Base64.DEFAULT inserts line breaks, which cannot sit raw inside a JSON string. Each
        // newline in both values is replaced by the [br] marker, so the receiver has to turn the
        // markers back into newlines before decoding.
        String jsonParams = "{\"report\":\"" + encryptedText.replace("\n", "[br]") + "\",\"key\":\""+simEncryptedKey.replace("\n", "[br]")+"\"}"; 
        
        ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(jsonParams.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        invokeWS(entity, id);
	}
	
	/**
	 * Posts the prepared body as application/json to the url_web_service address. The progress
	 * dialog stays up until onFinish runs.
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
						// id is the local row id from setReport. Status 1 marks the report as
						// sent, and ReportListActivity uses that status to pick its context menu.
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
						// onFinish runs after both success and failure, so the dialog is always
						// dismissed and the user always lands on the report list.
						goToReportListActivity();
					}
				});
	}
	
	public void goToReportListActivity(){
		final Intent reportListIntent = new Intent(getApplicationContext(), ReportListActivity.class);
		// CLEAR_TOP removes any activities stacked above an existing list screen instead of piling
		// another one on top.
		reportListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(reportListIntent);
	}
	
	/**
	 * Reads the whole DER file as an X.509 SubjectPublicKeyInfo, builds an RSA public key,
	 * encrypts with PKCS#1 v1.5 padding and returns the Base64 text. Caught failures are only
	 * logged, and whenever no ciphertext is produced the method returns null.
	 */
	public String encryptWithRSAPublicKey(String pubKeyFileName,String textToEncrypt){
		
        File pubKeyFile = new File(pubKeyFileName);

        // The buffer is sized to the file length, and readFully fills it completely. A missing
        // file has length 0, which leaves an empty array.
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
			// PKCS#1 v1.5 limits the plaintext to the key size in bytes minus 11, for example 245
			// bytes for a 2048-bit key, which is far more than the 16-byte session key.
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
	 * Uses the first 16 bytes of simKey as an AES-128 key in ECB mode with PKCS5 padding. Output
	 * is the input rounded up to the next multiple of 16, always adding at least one padding byte.
	 * For example, 70 bytes of JSON become 80 bytes, which is 108 Base64 characters plus line
	 * breaks.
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
	 * Each generator owns its own SecureRandom, and sendReport creates a new generator for every
	 * send.
	 */
	public final class SessionIdentifierGenerator {
		  private SecureRandom random = new SecureRandom();

		  public String nextSessionId() {
		    return new BigInteger(130, random).toString(32);
		  }
	}
}
