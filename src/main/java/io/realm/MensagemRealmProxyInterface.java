/*
 * Declares Realm accessor pairs for an int code and the string fields status and mensagem.
 */
package io.realm;

public interface MensagemRealmProxyInterface {
    public int realmGet$code();
    public void realmSet$code(int value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public String realmGet$mensagem();
    public void realmSet$mensagem(String value);
}
