/*
 * Shows the about screen: a toolbar with an Up arrow, the installed version name, a text block
 * with tappable links, and a button that clears the stored tutorial flag. onCreate wires all of
 * this once, and onOptionsItemSelected closes the screen on Up.
 */
package co.belsaren.frameskip;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public final class AboutActivity extends AppCompatActivity {

    @SuppressLint("SetTextI18n") // never need to translate this ;)
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.AboutActivityToolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        // set version text
        PackageInfo pInfo;
        try {
            // Looks up this app's own package; if that still fails, the checked exception escapes
            // onCreate unchanged through rethrowUnchecked.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw rethrowUnchecked(e);
        }
        TextView text = findViewById(R.id.AboutVersionTextview);
        text.setText(pInfo.versionName);
        // make links clickable
        TextView bigText = findViewById(R.id.AboutBigTextThing);
        // Without a movement method, links in the text are drawn but ignore taps.
        bigText.setMovementMethod(LinkMovementMethod.getInstance());

        // reset tutorial completion upon button press
        Button resetTutorialButton = findViewById(R.id.TutorialReshowButton);
        resetTutorialButton.setOnClickListener(view -> {
            SharedPreferences prefs = getSharedPreferences("upstat", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Removing the key, rather than writing false, returns the preference to its unset
            // state; apply saves asynchronously so the click returns at once.
            editor.remove("tutorial");
            editor.apply();
            Button thisButton = findViewById(R.id.TutorialReshowButton);
            thisButton.setText(R.string.about_reset_tutorial_complete);
            thisButton.setEnabled(false);
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // handle click on Up button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed, and
        // the erased cast rethrows the original checked exception; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
