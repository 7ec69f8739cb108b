/*
 * Realm record that ties a module code to a fuel and a linked Modelo. It has no primary key and no
 * plain getters or setters, so its fields are read and written only through the
 * realmGet$/realmSet$ accessors.
 */
package br.com.alritor.speedbooster.model;

import io.realm.RealmObject;
import io.realm.VeiculoAutorizadoRealmProxyInterface;

public class VeiculoAutorizado extends RealmObject implements VeiculoAutorizadoRealmProxyInterface {

    private String codigo;
    private String combustivel;
    private Modelo modelo;

    //region Realm

    @Override
    public String realmGet$codigo() {
        return codigo;
    }

    @Override
    public void realmSet$codigo(String value) {
        this.codigo = value;
    }

    @Override
    public String realmGet$combustivel() {
        return combustivel;
    }

    @Override
    public void realmSet$combustivel(String value) {
        this.combustivel = value;
    }

    @Override
    public Modelo realmGet$modelo() {
        return modelo;
    }

    @Override
    public void realmSet$modelo(Modelo value) {
        this.modelo = value;
    }

    //endregion
}
