/*
 * Collects a name, email, password, age and gender and creates a Firebase Auth account. It then
 * stores the profile both as a merged Firestore user document and in the default shared
 * preferences, and moves on to IntroActivity. Fields are checked in order, and only the first
 * empty one is flagged. If sign-up fails, the progress dialog closes and the Auth error message is
 * shown.
 */
package com.mivalia.da3m;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity {

    private EditText name,email,age,password;
    private Button register,login;
    private RadioGroup genderRadio;
    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    private ProgressDialog pd;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        pd = new ProgressDialog(RegisterActivity.this);
        // Not cancelable, so the user cannot act while the account request runs; both completion
        // paths dismiss it.
        pd.setCancelable(false);

        name = findViewById(R.id.register_name_edittext);
        email = findViewById(R.id.register_email_edittext);
        password = findViewById(R.id.register_password_edittext);
        age = findViewById(R.id.register_age_edittext);
        register = findViewById(R.id.create_account_button);
        login = findViewById(R.id.register_login_button);
        genderRadio = findViewById(R.id.register_gender_radiogroup);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the screen that opened registration instead of starting login again.
                finish();
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are trimmed, so a field of only spaces counts as empty; the password is
                // trimmed too, so leading and trailing spaces never become part of it.
                final String emailString = email.getText().toString().trim();
                final String passwordString = password.getText().toString().trim();
                if (name.getText().toString().trim().equals("")){
                    name.setError(getResources().getString(R.string.error_enter_name));
                }else if (emailString.equals("")){
                    email.setError(getResources().getString(R.string.error_enter_email));
                }else if (passwordString.equals("")){
                    password.setError(getResources().getString(R.string.error_enter_password));
                }else if (age.getText().toString().trim().equals("")){
                    age.setError(getResources().getString(R.string.error_enter_age));
                }else if (genderRadio.getCheckedRadioButtonId() == -1){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_enter_gender),Toast.LENGTH_SHORT).show();
                }else{
                    pd.setTitle(getResources().getString(R.string.title_creating_account));
                    pd.show();
                    mAuth.createUserWithEmailAndPassword(emailString,passwordString).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()){
                                // Name and age are read from the views again when the request
                                // completes, not captured at the moment of the click.
                                final String fullName = name.getText().toString().trim();
                                final int ageInt = Integer.parseInt(age.getText().toString().trim());
                                final RadioButton genderButton = findViewById(genderRadio.getCheckedRadioButtonId());
                                // The button label is localized, so it is mapped back to a fixed
                                // Male or Female through the string resources;
                                // MyFirebaseMessagingService compares gender against Female.
                                String genderNonEnglish = genderButton.getText().toString().trim();
                                if (genderNonEnglish.equals(getResources().getString(R.string.male))){
                                    genderNonEnglish = "Male";
                                }
                                if (genderNonEnglish.equals(getResources().getString(R.string.female))){
                                    genderNonEnglish = "Female";
                                }
                                final String gender = genderNonEnglish;

                                String android_id = Settings.Secure.getString(getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                                Map<String, Object> u_map = new HashMap<>();
                                u_map.put("full_name",fullName);
                                u_map.put("email",emailString);
                                u_map.put("age",ageInt);
                                u_map.put("gender",gender);
                                // New accounts start with 25 coins and zero reputation, rank and
                                // notifications, and are not banned; the same starting numbers go
                                // into preferences below.
                                u_map.put("coins",25);
                                u_map.put("reputation",0);
                                u_map.put("banned",false);
                                u_map.put("android_id",android_id);
                                u_map.put("rank",0);
                                u_map.put("notifications",0);

                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("full_name",fullName);
                                editor.putString("email",emailString);
                                editor.putString("gender",gender);
                                editor.putInt("age",ageInt);
                                editor.putInt("coins",25);
                                editor.putInt("reputation",0);
                                editor.putInt("rank",0);
                                editor.apply();

                                // The document is keyed by the new Auth uid; the write is not
                                // awaited, so the screen moves on before it completes.
                                db.collection("users").document(mAuth.getCurrentUser().getUid()).
                                        set(u_map, SetOptions.merge());

                                pd.dismiss();
                                Intent intent = new Intent(RegisterActivity.this,IntroActivity.class);
                                startActivity(intent);
                                analytics.logEvent("sing_up", new Bundle());
                                // Finishing keeps registration off the back stack once
                                // IntroActivity has started.
                                finish();
                            }else{
                                pd.dismiss();
                                Toast.makeText(RegisterActivity.this,"Error: " + task.getException().getMessage(),Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }
}
