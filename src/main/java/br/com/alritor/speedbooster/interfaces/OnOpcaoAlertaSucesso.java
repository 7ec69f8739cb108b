/*
 * One-method callback that the caller runs on the success path, through onSucesso.
 */
package br.com.alritor.speedbooster.interfaces;

public interface OnOpcaoAlertaSucesso {

    void onSucesso();
}
