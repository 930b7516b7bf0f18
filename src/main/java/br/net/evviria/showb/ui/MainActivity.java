package br.net.evviria.showb.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import br.net.evviria.showb.model.User;
import br.net.evviria.showb.ui.fragment.FindViaAltBeaconApiFragment;

/**
 * The main screen: holds the list of ads found near beacons and near the phone's location.
 */
public class MainActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FindViaAltBeaconApiFragment()).commit();
        }

        // Show the user's name, when the splash handed one, in the action bar
        User user = (User) getIntent().getSerializableExtra("user");
        if (user != null && user.name != null && getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(user.name);
        }
    }
}
