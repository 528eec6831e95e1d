/*
 * Robolectric tests that drive the login, account creation and password recovery screens through
 * their widgets against the test web service held in the inherited server field. Each test seeds
 * accounts with addAccount, acts through the inherited type, click, next and waitForToast helpers,
 * and checks toasts, stored preferences, the next started activity and whether a progress dialog
 * appeared. Failures are covered in turn within a test: a refused answer, an invalid field, a
 * stopped server, then a key file that can't be read.
 */
package ve.gob.cenditel.alertatemprana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ServerTest {

    /**
     * Starts the splash screen fresh each time and presses its login button by label.
     */
    private SplashScreenActivity login(String user, String password) {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        type(splash, R.id.edit_text_user, user);
        type(splash, R.id.edit_text_pass, password);
        click(splash, "Iniciar sesión");
        return splash;
    }

    /** Empties the key file that the app copied, so that no key can be read from it. */
    private static void breakKeyFile() throws Exception {
        new FileOutputStream(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "public.der")).close();
    }

    private void addAccount() {
        Map<String, String> account = new HashMap<>();
        account.put("name", "Ana Pérez");
        account.put("email", "ana@correo.ve");
        account.put("user", "anaperez1");
        account.put("passw", "Clave2026");
        // As the first account on the server it gets id 1, which the login test expects.
        server.addAccount(account);
    }

    @Test
    public void logInOpensMainActivity() throws Exception {
        addAccount();
        SplashScreenActivity splash = login("anaperez1", "Clave2026");

        waitForToast("Bienvenido Ana Pérez");
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        SharedPreferences preferences = splash.getSharedPreferences("atpref", Context.MODE_PRIVATE);
        // A successful login stores loginKey true and the account id, and GlobalClass receives the
        // same id.
        assertEquals("true", preferences.getString("loginKey", null));
        assertEquals("1", preferences.getString("idKey", null));
        assertEquals("1", ((GlobalClass) RuntimeEnvironment.getApplication()).getAccountId());
    }

    @Test
    public void logInRefusedSendsNothingOrFails() throws Exception {
        addAccount();
        SplashScreenActivity splash = login("anaperez1", "Otra2026");
        waitForToast("Usuario y/o contraseña incorrectos. ");
        // A refused login stays on the form.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Clearing the recorded dialogs lets the later assertNull prove that field errors show no
        // progress dialog.
        ShadowDialog.reset();
        login("ana", "Clave2026");
        // A three-letter user fails the eight-character minimum before any request.
        assertEquals("Usuario: Longitud mínima 8 caracteres", ShadowToast.getTextOfLatestToast());
        login("anaperez1", "Clave.2026");
        // The dot makes the password fail the alphanumeric check.
        assertEquals("Contraseña: Formato inválido, solo se permiten números y letras", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // With the server stopped, the request fails and the connection message appears.
        server.stop();
        login("anaperez1", "Clave2026");
        waitForToast("No se pudo conextar al servidor, reintentelo mas tarde.");

        // With the key file empty, encryption fails before any request, so the toast is already
        // there and no wait is needed.
        breakKeyFile();
        login("anaperez1", "Clave2026");
        assertEquals("No se pudo conectar al servidor, reintentelo mas tarde.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedLoginSkipsTheForm() {
        Context app = RuntimeEnvironment.getApplication();
        // A stored login makes the splash screen go straight to MainActivity and hand idKey to
        // GlobalClass.
        app.getSharedPreferences("atpref", Context.MODE_PRIVATE).edit()
                .putString("loginKey", "true").putString("idKey", "7").commit();

        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals("7", ((GlobalClass) app).getAccountId());
    }

    private CreateAccountActivity fillAccountForm(String document, String email) {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        click(splash, "Crear cuenta");
        CreateAccountActivity form = next(splash, CreateAccountActivity.class);
        // The form removes the quotes in this name, so the welcome toast later shows it without
        // them.
        type(form, R.id.edit_text_name, "Luis \"Lucho\" Díaz");
        form.findViewById(R.id.radio_extranjero).performClick();
        type(form, R.id.edit_text_document, document);
        type(form, R.id.edit_text_email, email);
        type(form, R.id.edit_text_user, "luisdiaz");
        type(form, R.id.edit_text_pass, "Secreto99");
        return form;
    }

    @Test
    public void createAccountThenLogIn() throws Exception {
        CreateAccountActivity form = fillAccountForm("12345678", "luis@correo.ve");
        click(form, "Crear cuenta");
        waitForToast("Cuenta creada, ya puede iniciar sesión.");
        // A created account leaves through cancel, back to the splash screen.
        next(form, SplashScreenActivity.class);

        login("luisdiaz", "Secreto99");
        waitForToast("Bienvenido Luis Lucho Díaz");
    }

    @Test
    public void createAccountRefusals() throws Exception {
        // The seeded account already uses the e-mail typed below, so the server refuses the new
        // one.
        addAccount();
        CreateAccountActivity form = fillAccountForm("12345678", "ana@correo.ve");
        click(form, "Crear cuenta");
        waitForToast("El usuario o el correo electrónico ya está registrado.");
        assertNull(shadowOf(form).getNextStartedActivity());

        ShadowDialog.reset();
        // Letters and a dash fail the integer check for the document, so nothing is sent and no
        // dialog shows.
        click(fillAccountForm("V-1234567", "otro@correo.ve"), "Crear cuenta");
        assertEquals("Cédula: Formato inválido", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        form = fillAccountForm("12345678", "luis@correo.ve");
        // Cancel leaves without validating or sending.
        click(form, "Cancelar");
        next(form, SplashScreenActivity.class);
    }

    private PassForgotActivity passForgot(String email) {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        click(splash, "¿Olvidó su contraseña?");
        PassForgotActivity form = next(splash, PassForgotActivity.class);
        type(form, R.id.edit_text_email, email);
        return form;
    }

    @Test
    public void recoverPassword() throws Exception {
        addAccount();
        PassForgotActivity form = passForgot("ana@correo.ve");
        click(form, "Recuperar contraseña");
        // A known e-mail gets the recovery message and the form closes back to the splash screen.
        waitForToast("Revisa tu correo electrónico y sigue los pasos para recuperar tu contraseña.");
        next(form, SplashScreenActivity.class);
    }

    @Test
    public void recoverPasswordRefusals() throws Exception {
        addAccount();
        PassForgotActivity form = passForgot("nadie@correo.ve");
        click(form, "Recuperar contraseña");
        // An e-mail with no account gets the error message and the form stays.
        waitForToast("Ocurrió un error al recuperar la contraseña. Intentelo más tarde.");
        assertNull(shadowOf(form).getNextStartedActivity());

        // This address fails the e-mail format check, so the error shows at once.
        click(passForgot("ana@correo"), "Recuperar contraseña");
        assertEquals("Correo electrónico: Formato inválido", ShadowToast.getTextOfLatestToast());

        form = passForgot("ana@correo.ve");
        // The key is emptied after the form opened, so only the send step finds it unreadable.
        breakKeyFile();
        click(form, "Recuperar contraseña");
        assertEquals("No se pudo conectar al servidor, reintentelo mas tarde.", ShadowToast.getTextOfLatestToast());

        // Cancel works even with an empty e-mail field.
        form = passForgot("");
        click(form, "Cancelar");
        next(form, SplashScreenActivity.class);
    }
}
