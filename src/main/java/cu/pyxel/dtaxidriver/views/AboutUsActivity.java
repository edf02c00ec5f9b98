/*
 * Shows the installed version name, read from the package manager, in the about screen's version
 * text.
 */
package cu.pyxel.dtaxidriver.views;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cu.pyxel.dtaxidriver.R;

/**
 * Settings' "about": the app's name and version.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the stack trace is printed and the version text stays
            // as the layout has it.
            e.printStackTrace();
        }
    }
}
