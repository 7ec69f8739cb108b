/*
 * Declares Realm accessor pairs for an int id and the string fields nome and imagem.
 */
package io.realm;

public interface MarcaRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$nome();
    public void realmSet$nome(String value);
    public String realmGet$imagem();
    public void realmSet$imagem(String value);
}
