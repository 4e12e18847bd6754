/*
 * Drives the login screen the way a user reaches it, from the library's login button, and checks
 * what each path leaves behind. LoginActivity is built from the intent the library really sends,
 * fields are filled and sent, and because the shadow does not deliver activity results, the result
 * is handed back to the library by hand. The tests share the MooUserManager singleton, whose
 * UserId, BookPath and RootPath reflect the signed-in user. The Facebook path skips the SDK's own
 * dialog by building the result Intent it would return, through reflection into the SDK's login
 * classes.
 */
package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The runner empties the app's database folder and resets the bookstore server's data before each
 * test, so every test here starts signed out with stock data.
 */
@RunWith(MooTestRunner.class)
public class LoginTest {

    /** Android starts the content providers of the manifest with the process; Robolectric leaves that to the test. */
    @Before
    public void startFacebookProvider() {
        // The Facebook SDK's initialising provider must run before any activity touches the SDK,
        // so this has to happen before the library is built.
        Robolectric.setupContentProvider(FacebookInitProvider.class, BuildConfig.APPLICATION_ID + ".FacebookInitProvider");
    }

    /**
     * The library's intent is used rather than a bare one, so LoginActivity gets the same extras
     * as in the app; the assert fails early if the button starts anything else.
     */
    private LoginActivity startLogin() {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        library.findViewById(R.id.button_library_login).performClick();
        // This takes the intent the shadow recorded; with none recorded it is null and the next
        // line throws.
        Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /**
     * Only fills and sends; the login itself finishes later, so callers wait on the outcome (a
     * toast, dialog or finishing activity) before asserting.
     */
    static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editext1)).setText(email);
        ((EditText) login.findViewById(R.id.editext2)).setText(password);
        login.findViewById(R.id.sendbtn).performClick();
    }

    /** Logs in with email and password from the library and hands the result back to it, as Android does. */
    static LibraryActivity logInFromLibrary() throws Exception {
        // A static caller gets no @Before, so the provider is set up here too.
        new LoginTest().startFacebookProvider();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        library.findViewById(R.id.button_library_login).performClick();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        logIn(login, "reader@example.com", "moo-pass-1");
        // The activity finishes only after the server accepts the login and it has set its result.
        Async.until(login::isFinishing);
        // Robolectric does not route the result back, so the library gets it directly, under the
        // request code it used to start the login.
        library.onActivityResult(com.bratatro.mooreader.Classes.MooDefine.ACTIVITY_LOGIN, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        final GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        // The shelf fills asynchronously after the result; two books is what the server's data
        // gives this reader.
        Async.until(() -> shelf.getAdapter().getCount() == 2);
        return library;
    }

    @Test
    public void emailLogInShowsTheUsersShelf() throws Exception {
        LibraryActivity library = logInFromLibrary();
        // The user id comes from the server's reply for this account, not from anything typed.
        assertEquals("5001", MooUserManager.getInstance().UserId);
        // The same button now carries the label for logging out, which
        // logOutReturnsToTheDefaultUser clicks.
        assertEquals("登出", ((Button) library.findViewById(R.id.button_library_login)).getText().toString());
        // BookPath is relative to the app's files folder, so the check resolves it against
        // getFilesDir().
        assertTrue(new File(library.getFilesDir(), MooUserManager.getInstance().BookPath).isDirectory());
        GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        assertEquals("9000104", ((MooBookItem) shelf.getAdapter().getItem(0)).BookID);
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        final LoginActivity login = startLogin();
        // With the password empty the activity refuses locally with a toast and sends no request.
        logIn(login, "reader@example.com", "");
        assertEquals("請輸入帳號密碼", ShadowToast.getTextOfLatestToast());

        logIn(login, "reader@example.com", "wrong");
        // A wrong password does reach the server; the refusal arrives later as an alert dialog,
        // and the activity stays open.
        Async.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("錯誤提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordShowsAndHides() {
        LoginActivity login = startLogin();
        EditText password = (EditText) login.findViewById(R.id.editext2);
        // ButterKnife's click listener takes one click per main-looper turn
        login.findViewById(R.id.passwordImg).performClick();
        // Without this idle the second click below would be dropped and the password would stay
        // visible.
        ShadowLooper.idleMainLooper();
        // The first click removes the password masking, the second puts it back.
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.passwordImg).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void registerAndForgottenPasswordOpenTheirPages() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.Registerbtn).performClick();
        RegisterWebViewActivity register = Robolectric.buildActivity(RegisterWebViewActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        WebView page = (WebView) register.findViewById(R.id.webView);
        assertEquals(BratatroApi.WEB_REGISTER, shadowOf(page).getLastLoadedUrl());
        // A URL on the register-result path is enough for the page's client to finish the
        // activity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://member.bookstore.example/register_result");
        assertTrue(register.isFinishing());

        login.findViewById(R.id.forgetpasswordbtn).performClick();
        // The register click above happened in the same looper turn, so the forgotten-password
        // click needs this idle to be taken.
        ShadowLooper.idleMainLooper();
        ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(BratatroApi.WEB_FORGET_PASSWORD, shadowOf((WebView) forgot.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** What the Facebook SDK's login dialog hands back to the activity for a token. */
    private static Intent facebookResult(String fbToken) throws Exception {
        // LoginClient.Request's constructor is not public, so it is opened by reflection; the
        // request asks for the email permission, and the same application id is given to the
        // request and to the token below.
        Class<?> requestClass = Class.forName("com.facebook.login.LoginClient$Request");
        Constructor<?> newRequest = requestClass.getDeclaredConstructor(LoginBehavior.class, Set.class,
                DefaultAudience.class, String.class, String.class, String.class);
        newRequest.setAccessible(true);
        Object request = newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, new HashSet<String>(Arrays.asList("email")),
                DefaultAudience.FRIENDS, "rerequest", "000000000000000", "auth");
        AccessToken token = new AccessToken(fbToken, "000000000000000", "fb-user", Arrays.asList("email"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is likewise private, and so is LoginFragment's RESULT_KEY, under which
        // the Parcelable result is put.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", requestClass, AccessToken.class);
        result.setAccessible(true);
        Field key = LoginFragment.class.getDeclaredField("RESULT_KEY");
        key.setAccessible(true);
        return new Intent().putExtra((String) key.get(null), (Parcelable) result.invoke(null, request, token));
    }

    @Test
    public void facebookNewcomerAcceptsTheTermsAndLogsIn() throws Exception {
        final LoginActivity login = startLogin();
        // The request code comes from the SDK's Login offset, so the activity's callback manager
        // treats this as a Facebook login result.
        login.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, facebookResult("fb-token-newcomer"));
        // A token the server sees for the first time leads to a terms dialog; it is recognised by
        // its checkbox, since other dialogs may come first.
        Async.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.checkbox) != null);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) terms.findViewById(R.id.message)).getText().toString().contains("You may read the books you own"));

        // Confirming without ticking the box only shows a toast and leaves the dialog open.
        terms.findViewById(R.id.positive).performClick();
        assertEquals("請勾選我同意喔", ShadowToast.getTextOfLatestToast());
        assertTrue(terms.isShowing());

        ((CheckBox) terms.findViewById(R.id.checkbox)).setChecked(true);
        terms.findViewById(R.id.positive).performClick();
        Async.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // On success the activity returns the bookstore's access token to the library under
        // "accessToken".
        assertNotNull(shadowOf(login).getResultIntent().getStringExtra("accessToken"));
    }

    @Test
    public void logOutReturnsToTheDefaultUser() throws Exception {
        LibraryActivity library = logInFromLibrary();
        // RootPath is read before logging out because logging out switches the user and the folder
        // name with it.
        String userFolder = MooUserManager.getInstance().RootPath;
        library.findViewById(R.id.button_library_login).performClick();
        assertTrue(MooUserManager.getInstance().isDefaultUser());
        // The signed-in user's folder is deleted when logging out, not merely left behind.
        assertFalse(new File(library.getFilesDir(), userFolder).exists());
        GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        // The default user's shelf holds a single book.
        assertEquals(1, shelf.getAdapter().getCount());
    }
}
