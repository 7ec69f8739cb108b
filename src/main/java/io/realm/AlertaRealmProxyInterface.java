/*
 * Declares getter and setter pairs through which Realm reads and writes each persisted field of an
 * Alerta object: a long id, two strings, two booleans and a Date.
 */
package io.realm;

public interface AlertaRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$titulo();
    public void realmSet$titulo(String value);
    public String realmGet$mensagem();
    public void realmSet$mensagem(String value);
    public boolean realmGet$painel();
    public void realmSet$painel(boolean value);
    public boolean realmGet$setaCima();
    public void realmSet$setaCima(boolean value);
    public java.util.Date realmGet$data();
    public void realmSet$data(java.util.Date value);
}
