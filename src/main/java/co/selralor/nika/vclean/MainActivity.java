/*
 * Shows one BoostFragment filling the content area and adds a sound menu item that mirrors and
 * toggles the "volume" boolean in default shared preferences, which counts as on while it is
 * unset.
 */
package co.selralor.nika.vclean;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets the retained BoostFragment back from the fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, BoostFragment.newInstance())
                    .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The check mark is read from preferences each time the menu is built, with the same true
        // default as the toggle, so a fresh install shows sound on.
        menu.findItem(R.id.sound).setChecked(
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("volume", true));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Flips the "volume" setting that BoostFragment reads on every tick of a boost.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.sound)
            return super.onOptionsItemSelected(item);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean volumeOn = !prefs.getBoolean("volume", true);
        // commit() writes synchronously, so the new value is already stored when this handler
        // returns.
        prefs.edit().putBoolean("volume", volumeOn).commit();
        item.setChecked(volumeOn);
        return true;
    }
}
