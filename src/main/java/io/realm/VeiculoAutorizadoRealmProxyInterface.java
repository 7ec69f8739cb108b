/*
 * Declares Realm accessor pairs for two string fields, codigo and combustivel, and a link to a
 * Modelo object.
 */
package io.realm;

import br.com.alritor.speedbooster.model.Modelo;

public interface VeiculoAutorizadoRealmProxyInterface {
    public String realmGet$codigo();
    public void realmSet$codigo(String value);
    public String realmGet$combustivel();
    public void realmSet$combustivel(String value);
    public Modelo realmGet$modelo();
    public void realmSet$modelo(Modelo value);
}
