/*
 * Declares Realm accessor pairs for an int id, eight string fields and a link to a Marca object.
 */
package io.realm;

import br.com.alritor.speedbooster.model.Marca;

public interface ModeloRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    /**
     * marcaId and marca are plain strings kept alongside the marcas link to Marca below, and
     * nothing in this interface keeps their values consistent with that link.
     */
    public String realmGet$marcaId();
    public void realmSet$marcaId(String value);
    public String realmGet$marca();
    public void realmSet$marca(String value);
    public String realmGet$modelo();
    public void realmSet$modelo(String value);
    public String realmGet$ano();
    public void realmSet$ano(String value);
    public String realmGet$combustivel();
    public void realmSet$combustivel(String value);
    public String realmGet$nome();
    public void realmSet$nome(String value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public String realmGet$speedbooster();
    public void realmSet$speedbooster(String value);
    public Marca realmGet$marcas();
    public void realmSet$marcas(Marca value);
}
