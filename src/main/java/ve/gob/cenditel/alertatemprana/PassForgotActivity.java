/*
 * Lets a user request a password-recovery email. create validates the typed address, wraps it in a
 * small JSON text, encrypts that with an RSA public key read from public.der in the app's data
 * directory, and hands the Base64 result to invokeWS. invokeWS posts it as JSON to the recovery
 * URL while a progress dialog, built in onCreate, stays up until the request finishes. Only a
 * reply whose "message" is "correo enviado" counts as success and returns to the splash screen;
 * any other reply or HTTP failure only shows a toast.
 */
package ve.gob.cenditel.alertatemprana;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PassForgotActivity extends Activity {
	
	/**
	 * Address field read by create; it is bound in onCreate.
	 */
	private EditText email;
	/**
	 * Built once in onCreate, shown when invokeWS starts a request and dismissed in the handler's
	 * onFinish, which runs after success and failure alike.
	 */
	protected ProgressDialog prgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass_forgot);
		
		email = (EditText) findViewById(R.id.edit_text_email);
		
		prgDialog = new ProgressDialog(this);
		prgDialog.setMessage("Espere por favor...");
		}
	
    /**
     * Length checks only: a null pattern name skips the format test.
     */
    protected String isValidString(String v, int minLength, int maxLength){
        return isValidString(v, minLength, maxLength, null);
    }

    protected String isValidString(String v, int minLength, int maxLength, String expr){

        int l = v.length();
        String s = null, pattern = null;

        if (l == 0){
            s = "Campo requerido";
        }
        else if(l < minLength){
            s = "Longitud mínima " + minLength + " caracteres";
        }
        else if(l > maxLength){
            s = "Longitud máxima " + maxLength + " caracteres";
        }
        else{
            // An unrecognised name leaves pattern null, so only the length rules apply and the
            // result is "Valida".
            if(expr != null){
                if (expr.equals("email")){
                    pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                    s = "Formato inválido";
                }
                if (expr.equals("alphanumeric")){
                    pattern = "^[A-Za-z0-9]+$";
                    s = "Formato inválido, solo se permiten números y letras";
                }
                if (expr.equals("integer")){
                    pattern = "^[0-9]+$";
                    s = "Formato inválido";
                }
            }

            if(pattern != null){
                Pattern patternObject = Pattern.compile(pattern);
                Matcher matcher = patternObject.matcher(v);
                if (!matcher.matches()){
                    // matches requires the whole string to fit the pattern, not a substring; s
                    // already holds that pattern's message.
                    return s;
                }
            }

            s = "Valida";
        }

        return s;
    }
    
    @SuppressWarnings("deprecation")
	public void create(View view){
    	
    	String em = email.getText().toString();
    	
    	String validString = isValidString(em, 6, 60, "email");
    	
        if(!validString.equals("Valida")){
            Toast.makeText(this, "Correo electrónico: "+ validString, Toast.LENGTH_LONG).show();
            return;
        }
    	
    	String appPath = getApplicationInfo().dataDir;
    	
    	// The email pattern admits only letters, digits and _ - + . @, so no quote or backslash
    	// can reach this hand-built JSON text.
    	String textToEncrypt = "{\"email\":\"" + em + "\"}";
        
        // X509EncodedKeySpec below parses the file's bytes as a DER-encoded X.509 public key.
        String publicKeyPath = appPath + "/public.der";
        
        String encryptedText = encryptWithRSAPublicKey(publicKeyPath, textToEncrypt);
        // Any failure to read the key or to encrypt shows up only as null here; the user sees a
        // connection message and nothing is sent.
        if (encryptedText == null) {
            Toast.makeText(this, "No se pudo conectar al servidor, reintentelo mas tarde.", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Base64.DEFAULT splits its output with newline characters; each becomes the literal
        // marker [br] so the value fits in a single-line JSON string.
        encryptedText = encryptedText.replace("\n", "[br]");
        
        String jsonParams = "{\"account\":\"" + encryptedText + "\"}";
        
        ByteArrayEntity entity = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run.
			entity = new ByteArrayEntity(jsonParams.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
        invokeWS(entity);
		
    }
    
    public void cancel(View view){
        // Unlike goToMainActivity, this also finishes, so the form does not stay on the back
        // stack.
        Intent mainIntent = new Intent(this, SplashScreenActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }
    
    public void invokeWS(ByteArrayEntity entity){
    	// Mostrar Progress Bar
        prgDialog.show();
         // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        // The call returns at once; the handler receives the outcome later, and the body is sent
        // with content type application/json to the URL in the url_web_service_pass_forgot string.
        client.post(this,  getString(R.string.url_web_service_pass_forgot), entity, "application/json",new JsonHttpResponseHandler() {
            // Cuando la llamada es iniciada
            @Override
            public void onStart() {
                // Initiated the request
            }

            // Peticion finalizada
            public void onFinish() {
                // Ocultar el Progress Dialog
                prgDialog.dismiss();
            }
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                Toast.makeText(getApplicationContext(), "Retry.", Toast.LENGTH_LONG).show();
            }
            // Cuando la respuesta http es "404", "500" or "403"
            @Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
                // The same message is shown for every failure reported here; the dialog is hidden
                // by onFinish, not by this method.
                Toast.makeText(getApplicationContext(), "No se pudo conectar al servidor, reintentelo mas tarde.", Toast.LENGTH_LONG).show();
           }
            // Cuando la respuesta http es 200
            @Override
            public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                try {
                	// get throws JSONException when the key is absent; that case is only printed,
                	// so the user sees no toast.
                	String message = response.get("message").toString();
                	
                    // Success is recognised only by this exact string; a 200 reply with any other
                    // message is treated as an error.
                    if(message.equals("correo enviado")){
                        // display a successful toast message
                    	Toast.makeText(getApplicationContext(), "Revisa tu correo electrónico y sigue los pasos para recuperar tu contraseña.", Toast.LENGTH_LONG).show();
                        
                        Intent mainIntent = new Intent(PassForgotActivity.this, SplashScreenActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PassForgotActivity.this.startActivity(mainIntent);
                        // Finishing after starting the splash screen with CLEAR_TOP leaves no way
                        // back to this form.
                        PassForgotActivity.this.finish();
                    }
                    else{
                    	// display an unsuccessful toast message
                    	Toast.makeText(getApplicationContext(), "Ocurrió un error al recuperar la contraseña. Intentelo más tarde.", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    public void goToMainActivity(){
        // CLEAR_TOP closes activities stacked above an existing MainActivity; the current activity
        // is not finished.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /**
     * Every failure is logged and the method carries on; a null key or ciphertext then gives null.
     */
    public String encryptWithRSAPublicKey(String publicKeyPath, String textToEncrypt) {
    	
        File pubKeyFile = new File(publicKeyPath);
        // The buffer is sized from File.length(), which is 0 for a missing file, so a missing key
        // leaves an empty array rather than stopping the method.
        byte[] keyBytes = new byte[(int) pubKeyFile.length()];

        try {
        	DataInputStream dis;
			dis = new DataInputStream(new FileInputStream(pubKeyFile));
			dis.readFully(keyBytes);
        dis.close();
		} catch (FileNotFoundException e) {
			Log.e("error", "Archivo" + publicKeyPath + " no encontrado");
		} catch (IOException e) {
			Log.e("error", "Error al leer el archivo" + publicKeyPath);
			
		}

        // Get public key from byte array
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory;
        RSAPublicKey publicKey = null;
        String algorithm = "RSA";

        try {
            keyFactory = KeyFactory.getInstance(algorithm);
            // generatePublic parses the X.509 bytes; the cast assumes the key inside is RSA.
            publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            Log.e("error", "Algoritmo " + algorithm + " no encontrado");
        } catch (InvalidKeySpecException e) {
            Log.e("error", "Especificación de llave invalida");
        }
        
        // Encrypt
        String encodedCipherText;
        byte[] cipherText = null;
        Cipher cipher;
        try {
        	// PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11, for
        	// example 245 bytes with a 2048-bit key, so a longer text makes doFinal throw
        	// IllegalBlockSizeException; getBytes uses the platform default charset.
        	cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        	cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        	cipherText = cipher.doFinal(textToEncrypt.getBytes());
        } catch (NoSuchAlgorithmException e) {
        	Log.e("error", "El algoritmo de cifrado especificado no es válido");
        } catch (NoSuchPaddingException e) {
        	Log.e("error", "El padding especificado no es válido");
        } catch (InvalidKeyException e) {
        	Log.e("error", "La llave suministrada no es válida");
        } catch (IllegalBlockSizeException e) {
        	Log.e("error", "Se produjo un error por tamaño invalido de bloque");
        } catch (BadPaddingException e) {
        	e.printStackTrace();
        }
        
        // A cipherText left null by any failure above is the only way the result becomes null.
        encodedCipherText = cipherText == null ? null : Base64.encodeToString(cipherText, Base64.DEFAULT);
        
        return encodedCipherText;
    }
    
    /**
     * Maps the id of the checked radio button to "V" or "E"; any other id yields null, which
     * callers must handle.
     */
    protected String getDocumentType(int id){
        String type = null;
        switch(id){
            case R.id.radio_venezolano:
                type = "V";
                break;
            case R.id.radio_extranjero:
                type = "E";
                break;
            default:
                break;
        }
        return type;
    }

}
