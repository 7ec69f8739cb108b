/*
 * Declares Realm accessor pairs for an int id, nome, endereco and the coordinates latitude and
 * longitude.
 */
package io.realm;

public interface RevendaRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$nome();
    public void realmSet$nome(String value);
    public String realmGet$endereco();
    public void realmSet$endereco(String value);
    /**
     * The coordinates use boxed Double, so the getter can return null where a primitive double
     * could not.
     */
    public Double realmGet$latitude();
    public void realmSet$latitude(Double value);
    public Double realmGet$longitude();
    public void realmSet$longitude(Double value);
}
