/*
 * Runs a two-step email sign-in. The user enters an address and a request asks the server to email
 * a code; the user then enters the 4-digit code and a second request redeems it. The same title,
 * label, field and continue button serve both steps: restart puts them in address mode and code
 * switches them to code mode, rebinding the listeners each time. The requesting flag, shared by
 * both requests, blocks a new request while one is in flight. When a code is redeemed, the address
 * is saved and the session screen opens.
 */
package com.evbetix.livefromrest;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

public class EmailActivity extends BaseActivity {
    /**
     * The base address comes from the functions.url system property, with a fixed fallback.
     * String.format fills the %s slots with URI-encoded values.
     */
    private static final String sendURL = System.getProperty("functions.url", "https://cloud-functions.example") + "/createCodeAndEmail?email=%s&platform=android";
    private static final String confirmURL = System.getProperty("functions.url", "https://cloud-functions.example") + "/redeemCode?code=%s&email=%s";

    RequestQueue queue;
    TextView text;
    TextView fieldName;
    EditText field;
    Button continueButton;
    Button restartButton;
    Button resendButton;
    Toast t = null;
    boolean requesting;

    /**
     * The queue is created on first use and then reused for every request from this screen.
     */
    public RequestQueue getRequestQueue() { if (queue == null) queue = Volley.newRequestQueue(getApplicationContext()); return queue; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);

        text = findViewById(R.id.email_title);
        fieldName = findViewById(R.id.email_field_name);
        field = findViewById(R.id.email_field);
        continueButton = findViewById(R.id.email_continue);
        restartButton = findViewById(R.id.email_restart);
        resendButton = findViewById(R.id.email_resend);

        restart(null);
    }

    public void sendEmail(String email) {
        // Ignored while a request is in flight, so repeated taps send only one email.
        if (requesting) return;
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Restart stays visible during the request and is hidden again if it fails. Resend
            // stays hidden until the code step.
            restartButton.setVisibility(View.VISIBLE);
            resendButton.setVisibility(View.INVISIBLE);
            if (t != null) t.cancel();
            StringRequest request = new StringRequest(String.format(sendURL, Uri.encode(email)), (response) -> {
                requesting = false;
                // Only a body of exactly success moves on to the code step; any other body is
                // shown to the user as the message.
                if (response.equals("success")) {
                    if (t != null) t.cancel();
                    code(email);
                } else {
                    restartButton.setVisibility(View.INVISIBLE);
                    t = Toast.makeText(this, response, Toast.LENGTH_LONG);
                    t.show();
                }
            }, (err) -> {
                requesting = false;
                restartButton.setVisibility(View.INVISIBLE);
                t = Toast.makeText(this, err.toString(), Toast.LENGTH_LONG);
                t.show();
                err.printStackTrace();
            });
            getRequestQueue().add(request);
            // Setting the flag after add still works because Volley delivers responses on the main
            // thread, which cannot run them until this method returns.
            requesting = true;
        } else {
            t = Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT);
            t.show();
        }
    }

    public void confirmEmail(String email, String code) {
        if (requesting) return;
        // A code that is not exactly 4 characters is dropped without any message.
        if (code == null || code.equals("") || code.length() != 4) return;
        restartButton.setVisibility(View.INVISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
        StringRequest request = new StringRequest(String.format(Locale.getDefault(), confirmURL, Uri.encode(code), Uri.encode(email)), (response) -> {
            requesting = false;
            if (response.equals("success")) {
                if (t != null) t.cancel();
                getStorage().email = email;
                // The address is kept in preferences under the key email; apply writes it in the
                // background.
                SharedPreferences.Editor editor = getBasePreferences(this).edit();
                editor.putString("email", email);
                editor.apply();
                startActivity(SessionActivity.class);
            } else {
                // After a rejection both buttons come back, so the user can ask for a new code or
                // change the address.
                restartButton.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.VISIBLE);
                t = Toast.makeText(this, response, Toast.LENGTH_LONG);
                t.show();
            }
        }, (err) -> {
            requesting = false;
            restartButton.setVisibility(View.VISIBLE);
            resendButton.setVisibility(View.VISIBLE);
            t = Toast.makeText(this, err.toString(), Toast.LENGTH_LONG);
            t.show();
            err.printStackTrace();
        });
        getRequestQueue().add(request);
        requesting = true;
    }

    /**
     * The View argument is unused, which lets onCreate call this with null.
     */
    public void restart(View view) {
        text.setText(R.string.email_continue);
        fieldName.setText(R.string.email);
        field.setText("");
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Addresses are capped at 254 characters, and the continue handler lower-cases the input
        // before sending.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});
        continueButton.setOnClickListener((v) -> sendEmail(field.getText().toString().toLowerCase()));
        resendButton.setVisibility(View.INVISIBLE);
        resendButton.setOnClickListener(null);
        restartButton.setClickable(false);
        restartButton.setVisibility(View.INVISIBLE);
    }

    public void code(String email) {
        text.setText(R.string.email_code);
        fieldName.setText(R.string.code);
        field.setText("");
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        // The email captured here is the one the code was sent to, so typing in the field during
        // this step only changes the code.
        continueButton.setOnClickListener((v) -> confirmEmail(email, field.getText().toString()));
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setOnClickListener((v) -> sendEmail(email));
        restartButton.setClickable(true);
        restartButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole process instead of returning to an earlier screen.
        System.exit(0);
    }
}
