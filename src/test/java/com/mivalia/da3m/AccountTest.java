/*
 * Robolectric tests for sign-in, registration, the intro slides and settings. Each test drives a
 * screen by typing into fields and clicking views, then checks field errors, toasts, shared
 * preferences, stored user documents and the next activity started. Fixture provides the backend
 * and helpers, and setUp resets it before every test so accounts and documents do not carry over.
 * Each click runs idle so that asynchronous completions finish before the next assertion.
 */
package com.mivalia.da3m;

import static com.mivalia.da3m.Fixture.doc;
import static com.mivalia.da3m.Fixture.idle;
import static com.mivalia.da3m.Fixture.launch;
import static com.mivalia.da3m.Fixture.prefs;
import static com.mivalia.da3m.Fixture.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Fixture.reset();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * idle after the click lets the listener's asynchronous sign-in, account creation or document
     * read complete before the caller asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns. That is why an earlier
     * check for null is not affected by a later start.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signInChecksFieldsShowsFailuresAndLoadsTheUser() {
        // From the assertions below, this account has full_name "Sam", gender "Female", 12 coins
        // and 3 reputation.
        String uid = signIn("Sam", "Female", 12, 3);
        // The preferences are cleared so that the values checked later can only come from
        // LoginActivity's loadUser.
        prefs().edit().clear().commit();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // With both fields empty, only the email error appears.
        click(login, R.id.login_button);
        assertEquals(login.getString(R.string.error_enter_email), error(login, R.id.login_email_edittext));
        type(login, R.id.login_email_edittext, "Sam@example.com");
        click(login, R.id.login_button);
        assertEquals(login.getString(R.string.error_enter_password), error(login, R.id.login_password_edittext));

        // A wrong password fails the sign-in: an "Error: " toast appears and no activity is
        // started.
        type(login, R.id.login_password_edittext, "wrong");
        click(login, R.id.login_button);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.login_password_edittext, "secret");
        click(login, R.id.login_button);
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        // These values are copied from the user document into preferences, since they were cleared
        // above.
        assertEquals("Sam", prefs().getString("full_name", null));
        assertEquals("Female", prefs().getString("gender", null));
        assertEquals(12, prefs().getInt("coins", 0));
        assertEquals(3, prefs().getInt("reputation", 0));
        assertEquals(MainActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());

        // A fresh launch, because the previous login screen finished after a successful sign-in.
        login = launch(LoginActivity.class, new Intent());
        click(login, R.id.login_register_button);
        assertEquals(RegisterActivity.class.getName(), next(login));
    }

    /**
     * Each click in the loop finds one more field filled. The errors therefore appear in the order
     * name, email, password, age, and each shows only after the fields before it hold text.
     */
    @Test
    public void registerChecksEachFieldThenCreatesTheAccount() {
        RegisterActivity register = launch(RegisterActivity.class, new Intent());
        int[] fields = {R.id.register_name_edittext, R.id.register_email_edittext,
                R.id.register_password_edittext, R.id.register_age_edittext};
        int[] errors = {R.string.error_enter_name, R.string.error_enter_email, R.string.error_enter_password,
                R.string.error_enter_age};
        String[] values = {"Nour", "nour@example.com", "pass123", "27"};
        for (int i = 0; i < fields.length; i++) {
            click(register, R.id.create_account_button);
            assertEquals(register.getString(errors[i]), error(register, fields[i]));
            type(register, fields[i], values[i]);
        }
        // With all four fields filled but no gender chosen, the error is a toast rather than a
        // field error, and no account is created.
        click(register, R.id.create_account_button);
        assertEquals(register.getString(R.string.error_enter_gender), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        click(register, R.id.register_gender_female);
        click(register, R.id.create_account_button);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Nour", doc("users/" + uid).getString("full_name"));
        assertEquals("Female", doc("users/" + uid).getString("gender"));
        // A new account starts with 25 coins, and the age typed as "27" is stored as an int.
        assertEquals(25L, (long) doc("users/" + uid).getLong("coins"));
        assertEquals(27, prefs().getInt("age", 0));
        // The password appears neither in the user document nor in preferences.
        assertNull(doc("users/" + uid).get("password"));
        assertNull(prefs().getString("password", null));
        assertEquals(IntroActivity.class.getName(), next(register));

        // Registering the same email again fails with an "Error: " toast.
        register = launch(RegisterActivity.class, new Intent());
        for (int i = 0; i < fields.length; i++) {
            type(register, fields[i], values[i]);
        }
        click(register, R.id.register_gender_male);
        click(register, R.id.create_account_button);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // The login button on the register screen finishes it, returning to whatever started it.
        click(register, R.id.register_login_button);
        assertTrue(register.isFinishing());
    }

    @Test
    public void introSlidesThenOpensMain() {
        IntroActivity intro = launch(IntroActivity.class, new Intent());
        ViewPager pager = intro.findViewById(R.id.intro_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(intro.getString(R.string.intro_post_title),
                ((TextView) pager.getChildAt(0).findViewById(R.id.intro_screen_title)).getText().toString());
        pager.setCurrentItem(3);
        click(intro, R.id.intro_start_button);
        assertEquals(MainActivity.class.getName(), next(intro));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void settingsChangeTheNameAndTheLanguage() {
        String uid = signIn("Sam", "Male", 10, 0);
        MainActivity main = launch(MainActivity.class, new Intent());
        // The profile screen's edit button opens SettingsActivity; its intent is then used to
        // launch that screen.
        click(main, R.id.profile_edit);
        SettingsActivity settings = launch(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Sam", ((EditText) settings.findViewById(R.id.settings_name_edittext)).getText().toString());
        // A single space trims to empty and is refused with the name error.
        type(settings, R.id.settings_name_edittext, " ");
        click(settings, R.id.settings_save_button);
        assertEquals(settings.getString(R.string.error_enter_name), error(settings, R.id.settings_name_edittext));

        type(settings, R.id.settings_name_edittext, "Samir");
        click(settings, R.id.settings_language_arabic);
        click(settings, R.id.settings_save_button);
        assertEquals("Samir", doc("users/" + uid).getString("full_name"));
        assertEquals("Samir", prefs().getString("full_name", null));
        // MainActivity is started from the intent that settings fired, so it reads the saved name
        // and the "ar" language.
        main = launch(MainActivity.class, shadowOf(settings).getNextStartedActivity());
        assertEquals("Samir", ((TextView) main.findViewById(R.id.profile_user_name)).getText().toString());
        // The "all" category label is expected in its Arabic text, which shows that the saved
        // language took effect.
        assertEquals("الكل", ((TextView) main.findViewById(R.id.home_category_all)).getText().toString());
    }
}
