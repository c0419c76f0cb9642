package com.belnenex.hwcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.activity.EditNameActivity;
import com.belnenex.hwcar.ui.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class J10SettingsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SpUtil.class, "sp", null);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsShowNameAndSwitchesThatPersist() {
        prefs.edit().putBoolean("belnenex_enable_vibrate", false).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Build.MODEL, ((TextView) activity.findViewById(R.id.tv_settings_my_name)).getText().toString());
        Switch nfc = activity.findViewById(R.id.switch_settings_nfc);
        Switch vibrate = activity.findViewById(R.id.switch_settings_remote_vibration);
        assertTrue(nfc.isChecked());
        assertFalse(vibrate.isChecked());

        nfc.setChecked(false);
        vibrate.setChecked(true);
        assertFalse(prefs.getBoolean("belnenex_enable_nfc_cast", true));
        assertTrue(prefs.getBoolean("belnenex_enable_vibrate", false));
    }

    @Test
    public void editNameSavesOnDoneAndRefusesEmptyName() {
        ActivityController<EditNameActivity> controller = Robolectric.buildActivity(EditNameActivity.class).setup();
        EditText name = controller.get().findViewById(R.id.et_edit_name);
        assertEquals(Build.MODEL, name.getText().toString());

        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        TextView toastText = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(controller.get().getString(R.string.name_is_null_warning), toastText.getText().toString());
        assertFalse(prefs.contains("belnenex_client_name"));

        name.setText("My Phone");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("My Phone", prefs.getString("belnenex_client_name", null));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("My Phone", ((TextView) settings.findViewById(R.id.tv_settings_my_name)).getText().toString());
    }
}
