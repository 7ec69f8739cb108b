/*
 * Declares Realm accessor pairs for a user record of eight string fields and three booleans:
 * android, notificar and offline.
 */
package io.realm;

public interface UsuarioRealmProxyInterface {
    public String realmGet$nome();
    public void realmSet$nome(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$senha();
    public void realmSet$senha(String value);
    public String realmGet$antigo();
    public void realmSet$antigo(String value);
    /**
     * The boolean accessors return primitive values, so unlike the String fields they can never
     * report null.
     */
    public boolean realmGet$android();
    public void realmSet$android(boolean value);
    public boolean realmGet$notificar();
    public void realmSet$notificar(boolean value);
    public String realmGet$codapp();
    public void realmSet$codapp(String value);
    public String realmGet$push();
    public void realmSet$push(String value);
    public String realmGet$token();
    public void realmSet$token(String value);
    public String realmGet$idioma();
    public void realmSet$idioma(String value);
    public boolean realmGet$offline();
    public void realmSet$offline(boolean value);
}
