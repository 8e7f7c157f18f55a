package ag.shape.groupvox;

import static org.junit.Assert.assertEquals;

import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.visual.settings.SettingsActivityAPI11;
import ag.shape.groupvox.visual.settings.SettingsFragment;
import ag.shape.groupvox.visual.settings.SettingsHelper;

import android.preference.CheckBoxPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void settingsScreenShowsPreferencesAndSavesAChange() {
        AndroidHost host = new AndroidHost();
        ISettings settings = host.signIn("100001", "Alice Smith");
        final SettingsActivityAPI11 activity = Robolectric.buildActivity(SettingsActivityAPI11.class).setup().get();
        final SettingsFragment[] fragment = new SettingsFragment[1];
        host.waitFor("settings shown", 10000, () -> {
            fragment[0] = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
            return fragment[0] != null && fragment[0].getView() != null
                    && ((ListView) fragment[0].getView().findViewById(android.R.id.list)).getAdapter() != null;
        });

        boolean before = settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED);
        CheckBoxPreference enabled = (CheckBoxPreference) fragment[0].findPreference(SettingsHelper.UI_SETTINGS_NOTIFICATION_ENABLED_KEY);
        assertEquals(before, enabled.isChecked());

        // Tap its row in the list, as the user does.
        ListView list = (ListView) fragment[0].getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == enabled) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        assertEquals(!before, enabled.isChecked());
        assertEquals(!before, settings.getBooleanProperty(BooleanSettingKeys.NOTIFICATION_ENABLED));
    }
}
