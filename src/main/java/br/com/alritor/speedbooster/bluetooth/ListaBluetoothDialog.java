/*
 * An AppCompat dialog fragment that adds nothing to its base class.
 */
package br.com.alritor.speedbooster.bluetooth;

import android.support.v7.app.AppCompatDialogFragment;

public class ListaBluetoothDialog extends AppCompatDialogFragment {
}
