/*
 * Lists statistics for one video. Only the uri of the VideoContext from the "videocontext" extra
 * is used: LookupService resolves it to a context, and each entry of that context's statistics map
 * becomes one InfoEntryControl row with an icon, a name and a value. Up closes the screen.
 */
package co.belsaren.frameskip;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.belsaren.frameskip.controls.InfoEntryControl;

import java.util.Map;

import kotlin.Pair;

public final class InfoActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar toolbar = findViewById(R.id.infoActivityToolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);


        // read intent extras
        VideoContext vcontext = null;
        Bundle bundle = getIntent().getExtras();
        // A missing extra also fails the instanceof check, so a missing extra and a wrong-typed
        // one both reach the exception below.
        if (bundle !=null && bundle.get("videocontext") instanceof VideoContext) {
            vcontext = (VideoContext) bundle.get("videocontext");
        }
        if (vcontext == null) {throw rethrowUnchecked(new Exception("Attempted to load info activity without context"));}

        LinearLayout layout = findViewById(R.id.InfoTableList);

        // The rows come from the context LookupService returns for this uri, not from the extra
        // itself.
        VideoContext backendContext = LookupService.summonContext(this, vcontext.uri);
        Map<String, Pair<String,Drawable>> statMap = backendContext.statistics;
        // Without a statistics map the list simply stays empty.
        if (statMap == null) return;

        // Rows are added in the map's iteration order.
        for (Map.Entry<String, Pair<String,Drawable>> entry : statMap.entrySet()) {
            InfoEntryControl control = new InfoEntryControl(this);
            ((ImageView) control.findViewById(R.id.InfoEntryImage)).setImageDrawable(entry.getValue().getSecond());
            ((TextView) control.findViewById(R.id.InfoEntryName)).setText(entry.getKey());
            ((TextView) control.findViewById(R.id.InfoEntryValue)).setText(entry.getValue().getFirst());
            layout.addView(control);
        }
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
        // Same rethrow as in AboutActivity: T becomes RuntimeException, so a plain checked
        // Exception leaves onCreate without a throws clause.
        throw (T) thrown;
    }
}
