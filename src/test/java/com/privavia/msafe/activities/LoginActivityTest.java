/*
 * Robolectric tests for the master-password flow. First launch validates and stores the password,
 * and login opens the main list. Wrong logins count down from ten and the tenth wipes everything;
 * the menu reset replaces the password; help is reachable from both screens. Each test drives the
 * screens through the shared AppDriver helpers and checks toasts, dialogs and the credential
 * store.
 */
package com.privavia.msafe.activities;

import static com.privavia.msafe.activities.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.privavia.msafe.credentials.CredentialStore;
import com.privavia.msafe.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Resolves a string resource through the application, so expected messages track the app's own
     * text.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void firstLaunchChecksAndStoresTheMasterPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        FirstLaunchActivity first = next(login, FirstLaunchActivity.class).get();
        ok();
        // A four-character pair is rejected as too short and the dialog stays open, so five
        // characters is the shortest length this test expects to pass.
        setPassword("abcd", "abcd");
        assertEquals(text(R.string.passwordIsTooShort), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        setPassword("abcde", "abcdf");
        assertEquals(text(R.string.passwordsDoNotMatch), ShadowToast.getTextOfLatestToast());
        setPassword("abcde", "abcde");

        // Only a matching pair of sufficient length leads to the main screen, which shows the
        // empty-list message.
        MainActivity main = next(first, MainActivity.class).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewNoPasswordsFound).getVisibility());
        // Opening a separate store instance shows the password was persisted, not just held by the
        // activity.
        CredentialStore store = new CredentialStore(main);
        store.open();
        assertTrue(store.verifyMasterPassword("abcde"));
        store.close();
    }

    @Test
    public void loginOpensMainAndTheTenthFailureWipesEverything() {
        firstLaunch();
        store("mail", "bob", "secret");
        next(login(MASTER), MainActivity.class);

        // The first failure reports nine left, so the limit is ten tries: 10 − 1 = 9.
        login("wrong");
        assertEquals("Wrong password. 9 attempts left.", ShadowToast.getTextOfLatestToast());
        // Failures two to nine leave one try, which shows the last-attempt message instead of a
        // count.
        for (int i = 2; i <= 9; i++) login("wrong");
        assertEquals(text(R.string.invalidPasswordLastAttempt), ShadowToast.getTextOfLatestToast());
        // The tenth failure returns to first launch and the stored credentials are gone.
        LoginActivity tenth = login("wrong");
        next(tenth, FirstLaunchActivity.class);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void attemptCountRestartsAfterSuccessAndAfterTheWipe() {
        firstLaunch();
        for (int i = 1; i <= 5; i++) login("wrong");
        assertEquals("Wrong password. 5 attempts left.", ShadowToast.getTextOfLatestToast());
        // A successful login restarts the count: after five failures showed five left, the next
        // failure shows nine again.
        login(MASTER);
        login("wrong");
        assertEquals("Wrong password. 9 attempts left.", ShadowToast.getTextOfLatestToast());
        // Nine more failures after the first make ten, which wipes the data and shows the reset
        // message; the count then starts over at ten.
        for (int i = 2; i <= 10; i++) login("wrong");
        assertEquals(text(R.string.reset), ShadowToast.getTextOfLatestToast());
        login("wrong");
        assertEquals("Wrong password. 9 attempts left.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetFromTheMenuReplacesThePasswordAndDeletesAll() {
        firstLaunch();
        store("mail", "bob", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The menu reset asks for no old password: it sets the new one, clears stored entries, and
        // the new password then logs in.
        menu(login, R.id.menu_resetPassword);
        ok();
        setPassword("newpass", "newpass");
        next(login, MainActivity.class);
        assertTrue(stored().isEmpty());
        next(login("newpass"), MainActivity.class);
    }

    @Test
    public void helpShowsFromTheLoginAndTheMainMenu() {
        // The same help content must appear from the main menu and from the login menu.
        MainActivity main = firstLaunch().get();
        menu(main, R.id.menu_help);
        AlertDialog help = dialog();
        assertNotNull(help.findViewById(R.id.textViewFirstLaunchGreetings));
        assertEquals(text(R.string.button_ok), help.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        menu(login, R.id.menu_help);
        assertNotNull(dialog().findViewById(R.id.textViewFirstLaunchGreetings));
        assertTrue(dialog().isShowing());
    }
}
