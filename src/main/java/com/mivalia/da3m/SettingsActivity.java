/*
 * Shows the stored name and language, checks the name on save, writes the name and "lang" to
 * default preferences, merges the name into the user's Firestore document, then restarts
 * MainActivity in a fresh task. The preferences are the local source for both values; only the
 * name goes to Firestore.
 */
package com.mivalia.da3m;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Changes the user's name and the app's language ("lang", applied by MainActivity.setLanguage).
 */
public class SettingsActivity extends AppCompatActivity {

    private EditText name;
    private RadioGroup languageGroup;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        name = findViewById(R.id.settings_name_edittext);
        languageGroup = findViewById(R.id.settings_language_group);
        Button save = findViewById(R.id.settings_save_button);

        name.setText(prefs.getString("full_name", ""));
        // When "lang" is unset, the device language decides. For example, an Arabic-locale device
        // with no saved value preselects Arabic; any value other than "ar" preselects English.
        if (prefs.getString("lang", Locale.getDefault().getLanguage()).equals("ar")) {
            languageGroup.check(R.id.settings_language_arabic);
        } else {
            languageGroup.check(R.id.settings_language_english);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so a name of only spaces, as AccountTest types, counts as empty and is
                // refused.
                String fullName = name.getText().toString().trim();
                if (fullName.equals("")) {
                    name.setError(getResources().getString(R.string.error_enter_name));
                } else {
                    // Any checked id other than the Arabic button, including none, saves "en".
                    String lang = "en";
                    if (languageGroup.getCheckedRadioButtonId() == R.id.settings_language_arabic) {
                        lang = "ar";
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("full_name", fullName);
                    editor.putString("lang", lang);
                    editor.apply();

                    Map<String, Object> map = new HashMap<>();
                    map.put("full_name", fullName);
                    // The merge writes only full_name and keeps the document's other fields. The
                    // write is not awaited, so the restart below happens whatever its outcome.
                    FirebaseFirestore.getInstance().collection("users")
                            .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).set(map, SetOptions.merge());

                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
                    // A new MainActivity applies the language to every screen.
                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                    // CLEAR_TASK takes effect only together with NEW_TASK. Together they drop
                    // every existing activity, including the old MainActivity, before the new one
                    // starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
