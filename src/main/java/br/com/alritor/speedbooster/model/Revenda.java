/*
 * Store record in Realm with an int id as key, a name, an address and a position given as latitude
 * and longitude. Only the getters are plain; writes go through the realmSet$ accessors.
 */
package br.com.alritor.speedbooster.model;

import io.realm.RealmObject;
import io.realm.RevendaRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class Revenda extends RealmObject implements RevendaRealmProxyInterface {

    /**
     * As the primary key, id is unique among stored records.
     */
    @PrimaryKey
    private int id;
    private String nome;
    /**
     * The address is a single string, separate from the coordinates; nothing keeps the two in
     * step.
     */
    private String endereco;
    /**
     * Boxed Double, so the coordinates can be absent; unboxing a null from getLatitude or
     * getLongitude into a double throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;

    public String getNome() {
        return nome;
    }

    public String getEndereco() {
        return endereco;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    //region Realm

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int value) {
        this.id = value;
    }

    @Override
    public String realmGet$nome() {
        return nome;
    }

    @Override
    public void realmSet$nome(String value) {
        this.nome = value;
    }

    @Override
    public String realmGet$endereco() {
        return endereco;
    }

    @Override
    public void realmSet$endereco(String value) {
        this.endereco = value;
    }

    @Override
    public Double realmGet$latitude() {
        return latitude;
    }

    @Override
    public void realmSet$latitude(Double value) {
        this.latitude = value;
    }

    @Override
    public Double realmGet$longitude() {
        return longitude;
    }

    @Override
    public void realmSet$longitude(Double value) {
        this.longitude = value;
    }

    //endregion
}
