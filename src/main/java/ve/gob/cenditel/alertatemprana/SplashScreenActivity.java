/*
 * Login screen that either skips straight to the main screen for a saved session or checks the
 * entered credentials against the web service. On resume, a stored login key sends the user to
 * MainActivity. Otherwise the login handler validates both fields and builds a small JSON document
 * with them. It encrypts that with an RSA public key read from the app's data directory and posts
 * the Base64 result asynchronously. A successful reply stores the login flag and account id in the
 * shared preferences loaded in onResume, so the next start skips the form.
 */
package ve.gob.cenditel.alertatemprana;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class SplashScreenActivity extends Activity implements View.OnClickListener {
    /**
     * Keys
     */
    public static final String preferences = "atpref";
    /**
     * Only the presence of this key is checked on resume; its stored value is the server's "login"
     * field as text.
     */
    public static final String login = "loginKey";
    /**
     * Holds the account id returned by the server, restored into the global context on the next
     * start.
     */
    public static final String id = "idKey";

    /**
     * Global context
     */
    GlobalClass globalVariable;

    /**
     * Progress Dialog Object
     */
    private ProgressDialog prgDialog;


    private EditText username, password;
    private SharedPreferences sharedPreferences;
    private Button button_new_account;
    /**
     * Set up in onCreate before any other use; createCertificate is called on it on every
     * onCreate.
     */
    private CertificateHelper CERT;

    /**
     * onCreate handler for SplashScreenActivity
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        /**
         * Contextualize certificate helper and create the certificate if not exist.
         * */
        CERT = new CertificateHelper(this);

        // Only an IOException is caught, and it is reported with a toast; the form is still bound
        // and shown either way.
        try {
            CERT.createCertificate();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Ocurrio un error al copiar el certificado de seguridad.", Toast.LENGTH_LONG).show();
        }

        /**
         * Bind the login form fields.
         * */
        username = (EditText) findViewById(R.id.edit_text_user);
        password = (EditText) findViewById(R.id.edit_text_pass);

        button_new_account = (Button) findViewById(R.id.button_new_account);
        button_new_account.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent newAccount = new Intent(SplashScreenActivity.this, CreateAccountActivity.class);
                SplashScreenActivity.this.startActivity(newAccount);
                // Finishing removes the login screen from the back stack, so going back from
                // account creation does not return here.
                finish();
            }
        });

        /**
         * Start the progress dialog.
         * */
        prgDialog = new ProgressDialog(this);
        prgDialog.setMessage("Iniciando sesión...");

        // The cast requires the application object to be a GlobalClass; the login and resume paths
        // store the account id on it.
        globalVariable = (GlobalClass) getApplicationContext();
    }

    @Override
    protected void onResume() {
        // This field is also used by the success callback to save the session, so the request
        // relies on onResume having run first.
        sharedPreferences = getSharedPreferences(preferences, Context.MODE_PRIVATE);
        // A missing id falls back to "0" even when the login key is present.
        if (sharedPreferences.contains(login)) {
            globalVariable.setAccountId( sharedPreferences.getString(id,"0") );
            Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SplashScreenActivity.this.startActivity(mainIntent);
            finish();
        }
        super.onResume();
    }

    /**
     * Like the other paths that leave this screen, it finishes the activity after starting the
     * next one.
     */
    public void forgot(View view) {
        Intent pass_forgot = new Intent(this, PassForgotActivity.class);
        startActivity(pass_forgot);
        finish();
    }

    public void login(View view) {
        String u = username.getText().toString();
        String p = password.getText().toString();

        // The username is checked first, so only its message shows when both are wrong; for
        // example "abc" gives the toast "Usuario: Longitud mínima 8 caracteres".
        String validString = isValidString(u, 8, 16, "alphanumeric");
        if (!validString.equals("Valida")) {
            Toast.makeText(this, "Usuario: " + validString, Toast.LENGTH_LONG).show();
        }else {
            validString = isValidString(p, 8, 16, "alphanumeric");
            if (!validString.equals("Valida")) {
                Toast.makeText(this, "Contraseña: " + validString, Toast.LENGTH_LONG).show();
            }else{

                String app_path = getApplicationInfo().dataDir;
                // The JSON is built by concatenation; the alphanumeric check above means neither
                // value can contain quotes or backslashes that would need escaping.
                String text_to_encrypt = "{\"user\":\""+u+"\",\"passw\":\""+p+"\"}";
                String pubKeyFile = app_path +"/public.der";
                String encryptedText = encryptWithRSAPublicKey(pubKeyFile, text_to_encrypt);
                if (encryptedText == null) {
                    Toast.makeText(this, "No se pudo conectar al servidor, reintentelo mas tarde.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Base64.DEFAULT breaks its output into lines, and raw newlines are not allowed
                // inside a JSON string, so each one is written as the marker "[br]".
                String json_data = "{\"login\":\""+encryptedText.replace("\n","[br]")+"\"}";
                ByteArrayEntity entity = null;

                // UTF-8 is always supported, so the catch does not run in practice; if it did, a
                // null entity would be posted.
                try {
                    entity = new ByteArrayEntity(json_data.getBytes("UTF-8") );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                invokeWS(entity);
            }
        }
    }


    /**
     * Method that performs RESTful webservice invocations
     *
     * @param params
     */
    public void invokeWS(ByteArrayEntity params) {
        // The dialog is shown before the request starts and is closed in onFinish.
        prgDialog.show();
        // The arguments are the library's flag for working around NoHttpResponseException, the
        // HTTP port and the HTTPS port.
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        try {
            client.post(SplashScreenActivity.this, getString(R.string.url_web_service_auth), params, "application/json",new JsonHttpResponseHandler() {

                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // onFinish runs after both success and failure, so the dialog is dismissed on
                    // every completed request.
                    prgDialog.dismiss();
                }

                @Override
                public void onRetry(int retryNo){
                    // called when request is retried
                    Toast.makeText(getApplicationContext(), "Retry.", Toast.LENGTH_LONG).show();

                }

                @Override
                public void onFailure(int statusCode,
                                      Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The same message is shown whatever the status code or error body.
                    Toast.makeText(getApplicationContext(), "No se pudo conextar al servidor, reintentelo mas tarde.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A missing "login" field throws JSONException; toString makes both a JSON
                        // boolean true and the string "true" match.
                        String loginResp = response.get("login").toString();
                        if (loginResp.equals("true")) {
                            String name = response.get("name").toString();
                            // getString also turns a numeric id into text, so the stored id is
                            // always a string.
                            String account_id = response.getString("id");

                            globalVariable.setAccountId(account_id);

                            Toast.makeText(getApplicationContext(), "Bienvenido " + name,Toast.LENGTH_LONG).show();

                            SharedPreferences.Editor editor_preferences = sharedPreferences.edit();
                            editor_preferences.putString(login, loginResp);
                            editor_preferences.putString(id, account_id);
                            // commit writes synchronously, so the login key is saved before this
                            // activity finishes and the next onResume finds it.
                            editor_preferences.commit();

                            // Goto Main Activity
                            Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SplashScreenActivity.this.startActivity(mainIntent);
                            SplashScreenActivity.this.finish();

                        } else {
                            Toast.makeText(getApplicationContext(), "Usuario y/o contraseña incorrectos. ",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // A reply lacking an expected field ends here and is reported as a
                        // connection problem, not as bad credentials.
                        Toast.makeText(getApplicationContext(), "No se pudo conectar al servidor, reintentelo mas tarde.", Toast.LENGTH_LONG).show();
                    }
                }

            });
        } catch (IllegalArgumentException e){
            // Reached only if the post call itself rejects its arguments; network errors arrive
            // through onFailure instead.
            Toast.makeText(getApplicationContext(), "No se pudo conectar al servidor, reintentelo mas tarde.", Toast.LENGTH_LONG).show();
        }

    }

    public void goToMainActivity() {
        // Goto Main Activity
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Unlike the other transitions, this one does not finish the current activity.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    /**
     * Standard RSA public key encryption
     *
     * @param pubKeyFile
     * @param text_to_encrypt
     * @return string encrypted, or null when the key can't be read or the encryption fails
     */
    public String encryptWithRSAPublicKey(String pubKeyFile, String text_to_encrypt) {
        // Every failure is only logged, and the variables left null or empty flow on, so any
        // failed step ends with a null return.
        RSAPublicKey pubKey = null;
        byte[] text_encrypted = null;
        File file_publicKey = new File(pubKeyFile);

        // The buffer size comes from the file length, so a missing file gives an empty array and a
        // later key-spec error.
        byte[] encodedKey = new byte[(int) file_publicKey.length()];
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(file_publicKey));
            dis.readFully(encodedKey);
            dis.close();
        } catch (FileNotFoundException e) {
            Log.e("error", "Archivo" + pubKeyFile + " no encontrado");
        } catch (IOException e) {
            Log.e("error", "Error al leer el archivo" + pubKeyFile);
        }

        // The file is expected to hold a DER-encoded X.509 SubjectPublicKeyInfo structure.
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedKey);

        String algorithm = "RSA";
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance(algorithm);
            pubKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            Log.e("error", "Algoritmo " + algorithm + " no encontrado");
        } catch (InvalidKeySpecException e) {
            Log.e("error", "Especificación de llave invalida");
        }
        Cipher cipher;
        try {
            // PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11. With a
            // 2048-bit key that is 256 - 11 = 245 bytes, while the longest login JSON is 22 fixed
            // characters plus 16 + 16 = 54 bytes.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");

            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android; validated
            // input is ASCII anyway.
            text_encrypted = cipher.doFinal(text_to_encrypt.getBytes());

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

        // If encryption failed, text_encrypted is null here, and null is returned.
        String text_encrypted_base64 = text_encrypted == null ? null : Base64.encodeToString(text_encrypted, Base64.DEFAULT);

        return text_encrypted_base64;
    }

    @Override
    public void onClick(View v) {
        // Handles the same button as the anonymous listener set in onCreate, with the same effect.
        switch (v.getId()) {
            case R.id.button_new_account:
                Intent newAccount = new Intent(this, CreateAccountActivity.class);
                startActivity(newAccount);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * String validations
     */
    private String isValidString(String v, int minLength, int maxLength) {
        // With no expression, only the length rules apply.
        return this.isValidString(v, minLength, maxLength, null);
    }

    /**
     * Returns the literal "Valida" on success and a message otherwise; callers compare the result
     * with that literal.
     */
    private String isValidString(String v, int minLength, int maxLength, String expr) {
        String s;
        int l = v.length();
        // Emptiness is checked before the minimum, so an empty field reports "Campo requerido"
        // rather than a length message.
        if (l == 0) {
            s = "Campo requerido";
        } else if (l < minLength) {
            s = "Longitud mínima " + minLength + " caracteres";
        } else if (l > maxLength) {
            s = "Longitud máxima " + maxLength + " caracteres";
        } else {
            s = null;
            String pattern = null;
            // Each known expression sets both a pattern and its failure message; an unknown or
            // null expression leaves the pattern null, so any string that passes the length checks
            // is valid.
            if (expr != null) {
                if (expr.equals("email")) {
                    pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                    s = "Formato inválido";
                }
                if (expr.equals("alphanumeric")) {
                    pattern = "^[A-Za-z0-9]+$";
                    s = "Formato inválido, solo se permiten números y letras";
                }
                if (expr.equals("integer")) {
                    pattern = "^[0-9]+$";
                    s = "Formato inválido";
                }
            }
            // matches() must cover the whole string; the anchors in the patterns say the same.
            if (pattern != null) {
                Pattern patternObject = Pattern.compile(pattern);

                Matcher matcherObject = patternObject.matcher(v);
                if (matcherObject.matches() == false) {
                    return s;
                }
            }
            // Reached only when no pattern applies or the pattern matched.
            s = "Valida";
        }
        return s;
    }

}
