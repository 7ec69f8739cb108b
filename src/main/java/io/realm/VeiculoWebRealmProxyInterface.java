/*
 * Declares Realm accessor pairs for a record with a String id, an int modeloId, five strings and a
 * Usuario link.
 */
package io.realm;

import br.com.alritor.speedbooster.model.Usuario;

public interface VeiculoWebRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    /**
     * The model is referred to by an int modeloId and a modelo string, rather than by a Modelo
     * link as in VeiculoRealmProxyInterface.
     */
    public int realmGet$modeloId();
    public void realmSet$modeloId(int value);
    public String realmGet$marca();
    public void realmSet$marca(String value);
    public String realmGet$modelo();
    public void realmSet$modelo(String value);
    public String realmGet$ano();
    public void realmSet$ano(String value);
    public String realmGet$combustivel();
    public void realmSet$combustivel(String value);
    public String realmGet$speedbooster();
    public void realmSet$speedbooster(String value);
    public Usuario realmGet$usuario();
    public void realmSet$usuario(Usuario value);
}
