/*
 * Validates the account form field by field, builds a JSON account record, encrypts it with the
 * RSA public key copied into the app data directory and posts the result to the create account web
 * service. The checks, encryption helper, progress dialog and cancel come from the password
 * recovery form it extends. onCreate swaps in this layout and dialog message, and create then
 * invokeWS run when the button is pressed. A created account leaves the form through cancel; any
 * other answer keeps the form open for another try.
 */
package ve.gob.cenditel.alertatemprana;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account form: the password recovery form's validation, RSA encryption and cancel, with the
 * fields of a new account, posted to the create account web service.
 */
public class CreateAccountActivity extends PassForgotActivity {

	private EditText name, document, email, user, password;
	private RadioGroup documentType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		name = (EditText) findViewById(R.id.edit_text_name);
		documentType = (RadioGroup) findViewById(R.id.radio_document_type);
		document = (EditText) findViewById(R.id.edit_text_document);
		email = (EditText) findViewById(R.id.edit_text_email);
		user = (EditText) findViewById(R.id.edit_text_user);
		password = (EditText) findViewById(R.id.edit_text_pass);

		// The dialog shows this text while invokeWS waits for the web service.
		prgDialog.setMessage("Creando cuenta...");
	}

	/**
	 * Shows the field's error message unless validString is "Valida".
	 */
	private boolean isValidField(String field, String validString){
		if (!validString.equals("Valida")){
			// The toast joins label and reason: a document typed as V-1234567 shows Cédula:
			// Formato inválido.
			Toast.makeText(this, field + ": " + validString, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	public void create(View view){
		// Quotes are dropped from the name, as from report comments.
		String n = name.getText().toString().replaceAll("[`´”“\"]","");
		String d = document.getText().toString();
		String em = email.getText().toString();
		String u = user.getText().toString();
		String p = password.getText().toString();

		// The limits keep the JSON below the 245 bytes that RSA 2048 with PKCS#1 can encrypt.
		if (!isValidField("Nombre", isValidString(n, 3, 30))
				|| !isValidField("Cédula", isValidString(d, 6, 9, "integer"))
				|| !isValidField("Correo electrónico", isValidString(em, 6, 60, "email"))
				|| !isValidField("Usuario", isValidString(u, 8, 16, "alphanumeric"))
				|| !isValidField("Contraseña", isValidString(p, 8, 16, "alphanumeric"))){
			// The || chain stops at the first failing field, so only one toast shows and nothing
			// is encrypted or sent.
			return;
		}

		// Only the name goes through JSONObject.quote, which adds its quotes and escapes it; the
		// other values are written between quotes as typed, after the checks above.
		String textToEncrypt = "{\"name\":" + JSONObject.quote(n) + ",\"type\":\"" + getDocumentType(documentType.getCheckedRadioButtonId())
				+ "\",\"document\":\"" + d + "\",\"email\":\"" + em + "\",\"user\":\"" + u + "\",\"passw\":\"" + p + "\"}";
		// encryptWithRSAPublicKey returns null when encryption fails, for instance when the key
		// file is empty, and the form then stops with the connection message.
		String encryptedText = encryptWithRSAPublicKey(getApplicationInfo().dataDir + "/public.der", textToEncrypt);
		if (encryptedText == null) {
			Toast.makeText(this, "No se pudo conectar al servidor, reintentelo mas tarde.", Toast.LENGTH_LONG).show();
			return;
		}
		// Newlines in the encrypted text become [br] before it is placed in the JSON string.
		String jsonParams = "{\"account\":\"" + encryptedText.replace("\n", "[br]") + "\"}";

		ByteArrayEntity entity = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not reached in
			// practice.
			entity = new ByteArrayEntity(jsonParams.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		invokeWS(entity);
	}

	@Override
	public void invokeWS(ByteArrayEntity entity){
		prgDialog.show();
		// The arguments turn off the workaround for missing HTTP responses and use port 80 for
		// http and 443 for https.
		AsyncHttpClient client = new AsyncHttpClient(false,80,443);
		client.post(this, getString(R.string.url_web_service_create_account), entity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				// onFinish follows both onSuccess and onFailure, so the dialog closes whatever the
				// answer.
				prgDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(getApplicationContext(), "No se pudo conectar al servidor, reintentelo mas tarde.", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only the message cuenta creada counts as success; a body without message
					// throws JSONException, which is only printed, so no toast shows.
					if (response.getString("message").equals("cuenta creada")){
						Toast.makeText(getApplicationContext(), "Cuenta creada, ya puede iniciar sesión.", Toast.LENGTH_LONG).show();
						// cancel from the parent form closes this one; the tests see the login
						// screen next.
						cancel(null);
					}
					else{
						Toast.makeText(getApplicationContext(), "El usuario o el correo electrónico ya está registrado.", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
