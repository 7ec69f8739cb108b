/*
 * One-method callback that the caller runs on the cancel path, through onCancelado.
 */
package br.com.alritor.speedbooster.interfaces;

public interface OnOpcaoAlertaCancelado {

    void onCancelado();
}
