/*
 * Vehicle model record stored in Realm that also serves as an item in ListaGenericaDialog, showing
 * its nome. It holds the brand twice: as strings in marcaId and marca, and as a linked Marca in
 * marcas. The class never checks that the two agree. All fields are written only through the
 * realmSet$ accessors.
 */
package br.com.alritor.speedbooster.model;

import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;

import io.realm.ModeloRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Modelo extends RealmObject implements ModeloRealmProxyInterface, ListaGenericaDialog.IListaGenericaItem {

    @PrimaryKey
    private int id;
    /**
     * A String, while Marca's own id is an int, so comparing the two needs a conversion.
     */
    private String marcaId;
    private String marca;
    private String modelo;
    /**
     * The year is held as text here, as it is in Ano.
     */
    private String ano;
    private String combustivel;
    private String nome;
    private String status;
    /**
     * Plain text, exposed read-only through getSpeedbooster.
     */
    private String speedbooster;
    /**
     * The linked Marca object, read through getMarcas; it is null when no brand is linked.
     */
    private Marca marcas;

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public Marca getMarcas() {
        return marcas;
    }

    public String getCombustivel() {
        return combustivel;
    }

    public String getSpeedbooster() {
        return speedbooster;
    }

    /**
     * The model's name, as the pick list shows it.
     */
    @Override
    public String getItem() {
        // Returns nome unchanged, so a model with no name gives the list a null item.
        return nome;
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
    public String realmGet$marcaId() {
        return marcaId;
    }

    @Override
    public void realmSet$marcaId(String value) {
        this.marcaId = value;
    }

    @Override
    public String realmGet$marca() {
        return marca;
    }

    @Override
    public void realmSet$marca(String value) {
        this.marca = value;
    }

    @Override
    public String realmGet$modelo() {
        return modelo;
    }

    @Override
    public void realmSet$modelo(String value) {
        this.modelo = value;
    }

    @Override
    public String realmGet$ano() {
        return ano;
    }

    @Override
    public void realmSet$ano(String value) {
        this.ano = value;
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
    public String realmGet$nome() {
        return nome;
    }

    @Override
    public void realmSet$nome(String value) {
        this.nome = value;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(String value) {
        this.status = value;
    }

    @Override
    public String realmGet$speedbooster() {
        return speedbooster;
    }

    @Override
    public void realmSet$speedbooster(String value) {
        this.speedbooster = value;
    }

    @Override
    public Marca realmGet$marcas() {
        return marcas;
    }

    @Override
    public void realmSet$marcas(Marca value) {
        this.marcas = value;
    }

    //endregion
}
