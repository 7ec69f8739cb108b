/*
 * Server form of a vehicle, which carries the model as a numeric id plus brand and model names
 * instead of a Modelo link. parse builds it from a Veiculo. converter goes the other way, reading
 * VeiculoRepository for the stored vehicle and ModeloRepository for the model, so both must be
 * readable when it is called.
 */
package br.com.alritor.speedbooster.model;

import br.com.alritor.speedbooster.repository.ModeloRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;

import com.annimon.stream.Stream;

import io.realm.RealmObject;
import io.realm.VeiculoWebRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class VeiculoWeb extends RealmObject implements VeiculoWebRealmProxyInterface {

    @PrimaryKey
    private String id;
    /**
     * Primitive int, so a vehicle parsed without a Modelo keeps 0 here.
     */
    private int modeloId;
    /**
     * The brand and model names are filled by parse but ignored by converter, which finds the
     * model by modeloId alone.
     */
    private String marca;
    private String modelo;
    private String ano;
    private String combustivel;
    private String speedbooster;
    private Usuario usuario;

    /**
     * The server form of a vehicle: the model goes by its id, with the brand and model names
     * alongside.
     */
    public static VeiculoWeb parse(Veiculo veiculo) {
        VeiculoWeb web = new VeiculoWeb();
        web.id = veiculo.realmGet$id();
        web.ano = veiculo.realmGet$ano();
        web.combustivel = veiculo.realmGet$combustivel();
        web.speedbooster = veiculo.realmGet$speedbooster();
        web.usuario = veiculo.realmGet$usuario();

        Modelo modelo = veiculo.realmGet$modelo();
        if (modelo != null) {
            web.modeloId = modelo.realmGet$id();
            web.modelo = modelo.realmGet$nome();
            // Prefers the linked Marcas name. Only when the link itself is null does it fall back
            // to the Modelo's own marca text; a linked Marcas with a null name gives null.
            web.marca = modelo.realmGet$marcas() != null ? modelo.realmGet$marcas().realmGet$nome() : modelo.realmGet$marca();
        }

        return web;
    }

    /**
     * Server form back to a Veiculo, linked to the stored Modelo with modeloId (null when that
     * model is not stored). Starts from the stored vehicle with the same id, if any, so what only
     * the app keeps (module address, current, guest and removed flags, owner helpers) survives
     * saving the result.
     */
    public static Veiculo converter(VeiculoWeb web) {
        Veiculo veiculo = null;
        if (web.id != null) {
            // A null id skips the lookup and always yields a new Veiculo.
            veiculo = VeiculoRepository.obterVeiculo(web.id);
        }
        if (veiculo == null) {
            veiculo = new Veiculo();
            // The id is copied even when it is null.
            veiculo.realmSet$id(web.id);
        }

        // Copied into a local that the filter lambda captures.
        final int modeloId = web.modeloId;
        // Scans every stored model and takes the first whose id matches. With modeloId 0, for
        // example, only a model stored with id 0 matches; otherwise the result is null.
        Modelo modelo = Stream.of(ModeloRepository.obterModelos())
                .filter(mod -> mod.getId() == modeloId)
                .findFirst()
                .orElse(null);

        // Set even when null, so a model the app does not store clears any link the stored vehicle
        // had.
        veiculo.realmSet$modelo(modelo);
        veiculo.realmSet$ano(web.ano);
        veiculo.realmSet$combustivel(web.combustivel);
        veiculo.realmSet$speedbooster(web.speedbooster);
        veiculo.realmSet$usuario(web.usuario);

        // Nothing is saved here; the caller must save the returned vehicle for the values to
        // persist.
        return veiculo;
    }

    //region Realm

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String value) {
        this.id = value;
    }

    @Override
    public int realmGet$modeloId() {
        return modeloId;
    }

    @Override
    public void realmSet$modeloId(int value) {
        this.modeloId = value;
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

    //endregion
}
