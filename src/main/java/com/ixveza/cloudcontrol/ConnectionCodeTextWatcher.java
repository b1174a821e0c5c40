package com.ixveza.cloudcontrol;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * Views are held weakly so the watcher does not keep them alive. Once either is gone, input is
 * ignored.
 */
class ConnectionCodeTextWatcher implements TextWatcher {

    private WeakReference<EditText> editTextRef;
    private WeakReference<android.widget.Button> connectButtonRef;
    private String previousText = "";
    private boolean deleteAction = false;

    ConnectionCodeTextWatcher(EditText editText, android.widget.Button connectButton) {
        this.editTextRef = new WeakReference<>(editText);
        this.connectButtonRef = new WeakReference<>(connectButton);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // A change that removes more characters than it inserts counts as a delete, and deletes
        // are not reformatted, so dashes can be erased.
        deleteAction = before > count;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        EditText editText = editTextRef.get();
        android.widget.Button connectButton = connectButtonRef.get();

        if (editText == null || connectButton == null) return;

        editText.setSelection(editText.getText().length());
        // A delete is not reformatted, but the button follows the shorter code.
        if (deleteAction) {
            previousText = editable.toString();
            connectButton.setEnabled(editText.getText().length() == 14);
            return;
        }

        // The setText calls below re-enter this method, and the unchanged text stops the
        // recursion.
        if (editable.toString().equals(previousText)) return;
        previousText = editable.toString();

        // Group the digits as XXXX—XXXX—XXXX
        String strippedValues = editable.toString().replaceAll("\\D+", "");
        if (strippedValues.length() >= 8) {
            editText.setText(strippedValues.substring(0, 4) +
                    '—' +
                    strippedValues.substring(4, 8) +
                    '—' +
                    strippedValues.substring(8));
        } else if (strippedValues.length() >= 4) {
            editText.setText(strippedValues.substring(0, 4) +
                    '—' +
                    strippedValues.substring(4));
        }

        // The dashes count toward the length.
        connectButton.setEnabled(editText.getText().length() == 14);
    }
}
