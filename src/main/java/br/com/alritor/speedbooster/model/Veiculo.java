/*
 * Vehicle record kept in Realm, whose plain getters and setters and the realmGet$/realmSet$
 * accessors of VeiculoRealmProxyInterface read and write the same fields, so a value set through
 * one path is seen through the other. VeiculoWeb.parse reads it through the realm accessors and
 * VeiculoWeb.converter fills it through them. getItem builds the line a ListaGenericaDialog shows
 * for it.
 */
package br.com.alritor.speedbooster.model;

import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;

import io.realm.RealmObject;
import io.realm.VeiculoRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class Veiculo extends RealmObject implements VeiculoRealmProxyInterface, ListaGenericaDialog.IListaGenericaItem {

    /**
     * Realm primary key, so two stored vehicles cannot share an id; VeiculoWeb.converter looks a
     * stored vehicle up by this id before writing server values over it.
     */
    @PrimaryKey
    private String id;
    /**
     * Link to a stored Modelo, which may be null: getItem and VeiculoWeb.parse both check it
     * before reading the name or brand.
     */
    private Modelo modelo;
    private String ano;
    private String combustivel;
    /**
     * The field is spelled speedbooster while the plain accessors say SpeedBooster; the realm
     * accessors follow the field's spelling.
     */
    private String speedbooster;
    private Usuario usuario;
    /**
     * The flags below and the helper fields have no counterpart in VeiculoWeb, so
     * VeiculoWeb.converter keeps them from the stored copy instead of overwriting them.
     */
    private boolean atual;
    private boolean offline;
    private boolean convidado;
    private boolean removido;
    private String bluetoothMac;
    private String usuarioIdHelper;
    private String usuarioHelper;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Modelo getModelo() {
        return modelo;
    }

    public void setModelo(Modelo modelo) {
        this.modelo = modelo;
    }

    public String getAno() {
        return ano;
    }

    public void setAno(String ano) {
        this.ano = ano;
    }

    public void setCombustivel(String combustivel) {
        this.combustivel = combustivel;
    }

    /**
     * The vehicle code the module must answer to "t?;".
     */
    public String getSpeedBooster() {
        return speedbooster;
    }

    public void setSpeedBooster(String speedBooster) {
        this.speedbooster = speedBooster;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public void setAtual(boolean atual) {
        this.atual = atual;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isConvidado() {
        return convidado;
    }

    public void setConvidado(boolean convidado) {
        this.convidado = convidado;
    }

    public void setRemovido(boolean removido) {
        this.removido = removido;
    }

    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public void setBluetoothMac(String bluetoothMac) {
        this.bluetoothMac = bluetoothMac;
    }

    /**
     * For a guest's vehicle, the owner's codapp.
     */
    public String getUsuarioIdHelper() {
        return usuarioIdHelper;
    }

    public void setUsuarioIdHelper(String usuarioIdHelper) {
        this.usuarioIdHelper = usuarioIdHelper;
    }

    /**
     * For a guest's vehicle, the owner's name.
     */
    public String getUsuarioHelper() {
        return usuarioHelper;
    }

    public void setUsuarioHelper(String usuarioHelper) {
        this.usuarioHelper = usuarioHelper;
    }

    /**
     * The same parts as the vehicle list: "Model - Brand - Year", with empty parts for what is
     * missing.
     */
    @Override
    public String getItem() {
        // Both parts start empty, so a missing model or brand leaves an empty slot and never
        // prints "null": a model named "Gol" with no brand and no year gives "Gol -  - ".
        String marca = "";
        String nomeModelo = "";
        if (modelo != null) {
            if (modelo.getNome() != null) {
                nomeModelo = modelo.getNome();
            }
            // The brand comes from the linked Marcas object, and only when both the link and its
            // name are set.
            if (modelo.getMarcas() != null && modelo.getMarcas().getNome() != null) {
                marca = modelo.getMarcas().getNome();
            }
        }

        return nomeModelo + " - " + marca + " - " + (ano == null ? "" : ano);
    }

    //region Realm

    @Override
    public String realmGet$id() {
        // Like every realmGet$/realmSet$ pair below, this reads the field directly, the same field
        // the plain getter reads, so setId and realmSet$id act the same on this object.
        return id;
    }

    @Override
    public void realmSet$id(String value) {
        this.id = value;
    }

    @Override
    public Modelo realmGet$modelo() {
        return modelo;
    }

    @Override
    public void realmSet$modelo(Modelo value) {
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
        // combustivel, usuario, atual, offline and removido have no plain getter in this class, so
        // they are read only through their realmGet$ accessors, as VeiculoWeb.parse does.
        return combustivel;
    }

    @Override
    public void realmSet$combustivel(String value) {
        this.combustivel = value;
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
    public Usuario realmGet$usuario() {
        return usuario;
    }

    @Override
    public void realmSet$usuario(Usuario value) {
        this.usuario = value;
    }

    @Override
    public boolean realmGet$atual() {
        return atual;
    }

    @Override
    public void realmSet$atual(boolean value) {
        this.atual = value;
    }

    @Override
    public boolean realmGet$offline() {
        return offline;
    }

    @Override
    public void realmSet$offline(boolean value) {
        this.offline = value;
    }

    @Override
    public boolean realmGet$convidado() {
        return convidado;
    }

    @Override
    public void realmSet$convidado(boolean value) {
        this.convidado = value;
    }

    @Override
    public boolean realmGet$removido() {
        return removido;
    }

    @Override
    public void realmSet$removido(boolean value) {
        this.removido = value;
    }

    @Override
    public String realmGet$bluetoothMac() {
        return bluetoothMac;
    }

    @Override
    public void realmSet$bluetoothMac(String value) {
        this.bluetoothMac = value;
    }

    @Override
    public String realmGet$usuarioIdHelper() {
        return usuarioIdHelper;
    }

    @Override
    public void realmSet$usuarioIdHelper(String value) {
        this.usuarioIdHelper = value;
    }

    @Override
    public String realmGet$usuarioHelper() {
        return usuarioHelper;
    }

    @Override
    public void realmSet$usuarioHelper(String value) {
        this.usuarioHelper = value;
    }

    //endregion
}
