/*
 * Inflates the app's dialog and form layouts against a themed context and checks that each
 * expected view id is present with the expected widget type. A helper handles flat id lists. The
 * theme picker is checked separately because each of its radio buttons must sit inside its own
 * colour row. Nothing is attached to an activity, so only the inflated view tree is tested.
 */
package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Wrapped in the blue app theme so theme attributes referenced by the layouts have values
     * during inflation.
     */
    private final LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_blue));

    /** Inflates the layout and checks that each id is found as a view of the given kind. */
    private View check(int layout, Class<?> kind, int... ids) {
        View root = inflater.inflate(layout, null);
        for (int id : ids) {
            View view = root.findViewById(id);
            // A missing id yields null, which isInstance rejects, so absence and a wrong type both
            // fail; the message names the id's resource entry.
            assertTrue(root.getResources().getResourceEntryName(id), kind.isInstance(view));
        }
        return root;
    }

    @Test
    public void dialogLayoutsInflateWithTheirViews() {
        // Buttons for the four variants on the install chooser.
        check(R.layout.main_fragment_management_install, Button.class, R.id.main_fragment_management_install_crv5,
                R.id.main_fragment_management_install_ed, R.id.main_fragment_management_install_et, R.id.main_fragment_management_install_ex);
        check(R.layout.main_fragment_management_source, Button.class, R.id.main_fragment_management_source_qq,
                R.id.main_fragment_management_source_baidu, R.id.main_fragment_management_source_mium, R.id.main_fragment_management_source_choose);
        check(R.layout.main_fragment_tool_install, Button.class, R.id.main_fragment_tool_install_ed, R.id.main_fragment_tool_install_other);
        check(R.layout.main_fragment_tool_source, Button.class, R.id.main_fragment_tool_source_baiduyun,
                R.id.main_fragment_tool_source_pp, R.id.main_fragment_tool_source_mium);
        View downloading = check(R.layout.main_fragment_tool_downloading, TextView.class,
                R.id.main_fragment_tool_downloading_text, R.id.main_fragment_tool_downloading_progress_text);
        // The download progress bar must be determinate with a maximum of 100, the range that
        // percentages fill.
        ProgressBar progress = downloading.findViewById(R.id.main_fragment_tool_downloading_progress);
        assertEquals(100, progress.getMax());
        assertFalse(progress.isIndeterminate());
        check(R.layout.installpatch_version, Button.class, R.id.installpatch_version_crv5, R.id.installpatch_version_et);
        check(R.layout.set_feedback, AutoCompleteTextView.class, R.id.set_feedback_msg, R.id.set_feedback_mail);
        // The login layout is checked twice because its fields are of two kinds: an autocomplete
        // mail field and a plain password field.
        check(R.layout.main_login, AutoCompleteTextView.class, R.id.main_login_mail);
        check(R.layout.main_login, EditText.class, R.id.main_login_password);

        // Pairs of colour row and its radio button, one pair for each of the six themes.
        int[][] themes = {
                {R.id.set_theme_blueLayout, R.id.set_theme_blueButton}, {R.id.set_theme_greenLayout, R.id.set_theme_greenButton},
                {R.id.set_theme_pinkLayout, R.id.set_theme_pinkButton}, {R.id.set_theme_purpleLayout, R.id.set_theme_purpleButton},
                {R.id.set_theme_redLayout, R.id.set_theme_redButton}, {R.id.set_theme_yellowLayout, R.id.set_theme_yellowButton}};
        View theme = inflater.inflate(R.layout.set_theme, null);
        for (int[] pair : themes) {
            View layout = theme.findViewById(pair[0]);
            // The button is looked up inside its row, so a button moved out of its row fails even
            // if the id still exists elsewhere.
            assertTrue(layout.findViewById(pair[1]) instanceof RadioButton);
        }
    }
}
