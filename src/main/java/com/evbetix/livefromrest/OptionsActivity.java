/*
 * Options screen whose handlers start a subscription purchase, restore a subscription, open
 * downloads, the welcome screen or the store's subscription page. A long press on the info button
 * opens a dialog that shows version text and the device SDK level and offers three actions: close,
 * reset all preferences and exit, or lock or unlock admin mode. Unlocking compares the typed text
 * with a fixed string and on a match sets admin and subscribed, saving only admin. Locking clears
 * admin and runs the subscription check again.
 */
package com.evbetix.livefromrest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class OptionsActivity extends BaseActivity
{
    Button infoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        this.infoButton = findViewById(R.id.options_info_button);
        // Opened by long press only; returning true consumes the event.
        this.infoButton.setOnLongClickListener(v -> {
            showInfo(v);
            return true;
        });
    }

    public void subscribe(View v)
    {
        SubscriptionActivity.open(this);
    }

    public void restore(View v)
    {
        IAP.getInstance().checkSubscribed(this);

        // Reports the subscribed flag as it stands right after the check call.
        int text = getStorage().subscribed ? R.string.subscribed : R.string.not_subscribed;
        Toast.makeText(this, getResources().getString(text), Toast.LENGTH_SHORT).show();
    }

    public void downloads(View v)
    {
        startActivity(DownloadsActivity.class);
    }

    public void showInfo(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(getResources().getString(R.string.app_info));
        // Fills three placeholders: two fixed values and the device SDK level.
        builder.setMessage(String.format(getResources().getString(R.string.app_info_content),
                "1.2.2", String.valueOf(32),
                String.valueOf(android.os.Build.VERSION.SDK_INT)));
        builder.setPositiveButton(R.string.close, null);
        builder.setNegativeButton(R.string.reset, (dialog, which) -> {
            // commit() is synchronous and returns whether the write succeeded, so the app exits
            // only after the preferences are really cleared.
            if (getBasePreferences(this).edit().clear().commit())
            {
                exit();
            }
            else
            {
                Log.e("LFR", "Unable to clear preferences");
            }
        });
        // The label and the action depend on the admin flag at the moment the button is tapped.
        builder.setNeutralButton(getStorage().admin ? R.string.lock : R.string.unlock, (dialog, which) -> {
            if (getStorage().admin)
            {
                getStorage().admin = false;
                SharedPreferences.Editor ed = getBasePreferences(this).edit();
                ed.putBoolean("admin", false);
                ed.apply();
                // Unlocking set subscribed to true, so the check runs again to recompute it.
                IAP.getInstance().checkSubscribed(this);

                Toast.makeText(this, R.string.locked, Toast.LENGTH_SHORT).show();
            }
            else
            {
                final EditText input = new EditText(this);
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                        , LinearLayout.LayoutParams.WRAP_CONTENT));//sets the edit text width
                input.setPadding(5, 5, 5, 5);
                input.setBackgroundColor(getResources().getColor(R.color.lightGrey));

                AlertDialog.Builder confirm = new AlertDialog.Builder(this, R.style.AlertDialog);
                confirm.setTitle(getResources().getString(R.string.unlock));
                confirm.setMessage(R.string.login_msg);
                confirm.setView(input);
                confirm.setNegativeButton(R.string.close, null);
                confirm.setPositiveButton(R.string.unlock, (dialog1, which1) ->
                {
                    String s = input.getText().toString();
                    // Only subscribed is left unsaved; after a restart it depends on what is read
                    // back.
                    if(s.equals("ADMIN_PASSWORD_PLACEHOLDER"))
                    {
                        getStorage().admin = true;
                        getStorage().subscribed = true;

                        Toast.makeText(this, R.string.unlocked, Toast.LENGTH_SHORT).show();

                        SharedPreferences.Editor ed = getBasePreferences(this).edit();
                        ed.putBoolean("admin", true);
                        ed.apply();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.pass_incorrect, Toast.LENGTH_SHORT).show();
                    }
                });
                confirm.show();
            }
        });

        builder.show();
    }

    public void welcome(View v)
    {
        startActivity(WelcomeActivity.class);
    }

    public void subscriptions(View v)
    {
        openSubscriptions(this);
    }

    /**
     * Static so any Context can open the store's subscription management page through an
     * ACTION_VIEW intent.
     */
    public static void openSubscriptions(Context context)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/account/subscriptions")));
    }
}
