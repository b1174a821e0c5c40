/*
 * Checks that the code field groups its digits and that Connect is enabled only while all twelve
 * digits are present.
 */
package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {

    @Test
    public void codeIsGroupedAndConnectIsEnabledWhenWhole() {
        MainActivity activity = new AndroidHost().open();
        EditText code = activity.findViewById(R.id.connect_code);
        android.widget.Button connect = activity.findViewById(R.id.connect_button);

        code.setText("12345678901");
        assertEquals("1234—5678—901", code.getText().toString());
        assertFalse(connect.isEnabled());
        code.append("2");
        assertEquals("1234—5678—9012", code.getText().toString());
        assertTrue(connect.isEnabled());

        // The grouped text "1234—5678—9012" has fourteen characters, so deleting 13 to 14 removes
        // the last digit and leaves eleven.
        code.getText().delete(13, 14);
        assertFalse(connect.isEnabled());
        code.append("2");
        assertTrue(connect.isEnabled());
    }
}
