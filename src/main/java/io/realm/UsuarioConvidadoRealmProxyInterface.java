/*
 * Declares Realm accessor pairs for five string fields and one boolean, android.
 */
package io.realm;

/**
 * The field set overlaps UsuarioRealmProxyInterface, which adds antigo, notificar, token, idioma
 * and offline.
 */
public interface UsuarioConvidadoRealmProxyInterface {
    public String realmGet$nome();
    public void realmSet$nome(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$senha();
    public void realmSet$senha(String value);
    public boolean realmGet$android();
    public void realmSet$android(boolean value);
    public String realmGet$codapp();
    public void realmSet$codapp(String value);
    public String realmGet$push();
    public void realmSet$push(String value);
}
