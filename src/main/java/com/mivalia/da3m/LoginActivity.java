/*
 * Signs a user in with email and password through FirebaseAuth, then reads the user's document
 * from the Firestore "users" collection and copies its profile fields into default shared
 * preferences before opening MainActivity. The two network calls are chained: the sign-in
 * completion calls loadUser, and loadUser's completion closes the progress dialog that the click
 * opened. Field checks run before any network call. The register button opens RegisterActivity
 * without finishing this screen.
 */
package com.mivalia.da3m;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

public class LoginActivity extends AppCompatActivity {

    private EditText email,password;
    private Button login,register;
    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    /**
     * Non-cancelable dialog shown from the click until sign-in fails or the user read completes.
     * Both of those paths dismiss it.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        pd = new ProgressDialog(LoginActivity.this);
        pd.setCancelable(false);

        email = findViewById(R.id.login_email_edittext);
        password = findViewById(R.id.login_password_edittext);
        login = findViewById(R.id.login_button);
        register = findViewById(R.id.login_register_button);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this,RegisterActivity.class));
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are trimmed, so surrounding spaces are never sent, and a field of
                // only spaces counts as empty.
                final String emailString = email.getText().toString().trim();
                final String passwordString = password.getText().toString().trim();
                // Only one error is shown per click: email is checked first, and the password
                // error appears only once an email is present.
                if (emailString.equals("")){
                    email.setError(getResources().getString(R.string.error_enter_email));
                }else if (passwordString.equals("")){
                    password.setError(getResources().getString(R.string.error_enter_password));
                }else{
                    pd.setTitle(getResources().getString(R.string.title_logging_in));
                    pd.show();
                    mAuth.signInWithEmailAndPassword(emailString,passwordString).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()){
                                // On success the dialog stays open; loadUser dismisses it when the
                                // document read finishes.
                                loadUser(emailString);
                            }else{
                                pd.dismiss();
                                // The message comes from the task's exception and is prefixed with
                                // "Error: ", which AccountTest checks for a wrong password.
                                Toast.makeText(LoginActivity.this,"Error: " + task.getException().getMessage(),Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    // The app reads the user's data from the preferences that RegisterActivity fills on sign-up.
    private void loadUser(final String emailString) {
        // getCurrentUser is read only after a successful sign-in, so it is the account just signed
        // in; the user document's id is that uid.
        db.collection("users").document(mAuth.getCurrentUser().getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // Dismissed before the result is checked, so the dialog closes on both success and
                // failure.
                pd.dismiss();
                // A failed read and a missing document both show the connection toast and leave
                // the user on this screen, still signed in to FirebaseAuth.
                if (task.isSuccessful() && task.getResult().exists()){
                    DocumentSnapshot user = task.getResult();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("full_name",user.getString("full_name"));
                    // The email is the trimmed text that was typed, not a field read from the
                    // document.
                    editor.putString("email",emailString);
                    editor.putString("gender",user.getString("gender"));
                    // Firestore numbers come back as Long and are narrowed to int. Age, coins,
                    // reputation and rank must all exist in the document, because intValue is
                    // called on each getLong result.
                    editor.putInt("age",user.getLong("age").intValue());
                    editor.putInt("coins",user.getLong("coins").intValue());
                    editor.putInt("reputation",user.getLong("reputation").intValue());
                    editor.putInt("rank",user.getLong("rank").intValue());
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // MainActivity started on the next line already sees these values.
                    editor.apply();

                    startActivity(new Intent(LoginActivity.this,MainActivity.class));
                    // Finishing removes the login screen from the back stack once the user is
                    // loaded.
                    finish();
                }else{
                    Toast.makeText(LoginActivity.this,getResources().getString(R.string.toast_check_internet_connection),Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
