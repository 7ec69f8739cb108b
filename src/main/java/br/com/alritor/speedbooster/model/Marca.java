/*
 * Vehicle brand record in Realm, with an int id as primary key, a name and an image string, which
 * Modelo links through its marcas field. The plain getters read the same fields that the Realm
 * accessors write. Nothing here sets those fields except the realmSet$ methods.
 */
package br.com.alritor.speedbooster.model;

import io.realm.MarcaRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Marca extends RealmObject implements MarcaRealmProxyInterface {

    @PrimaryKey
    private int id;
    private String nome;
    private String imagem;

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getImagem() {
        return imagem;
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
    public String realmGet$imagem() {
        return imagem;
    }

    @Override
    public void realmSet$imagem(String value) {
        this.imagem = value;
    }

    //endregion
}
