package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.unicom.sdklibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsTheMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(activity, "Signing in");
        dialog.show();

        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.tv_message);
        assertEquals("Signing in", message.getText().toString());
    }

    @Test
    public void dismissDialogAndBackCloseTheShowingOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog first = new LoadingDialog(activity, "one");
        LoadingDialog.instance = first;
        first.show();
        LoadingDialog.dismissDialog();
        assertFalse(first.isShowing());
        assertNull(LoadingDialog.instance);

        LoadingDialog.dismissDialog();
        assertNull(LoadingDialog.instance);

        LoadingDialog second = new LoadingDialog(activity, "two");
        LoadingDialog.instance = second;
        second.show();
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(second.isShowing());
    }
}
