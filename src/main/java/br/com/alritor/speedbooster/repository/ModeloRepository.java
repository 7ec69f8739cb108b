/*
 * Saves, reads and prunes Modelo records in the default Realm. The lookups by brand and by id load
 * the full detached list through obterModelos and filter it in memory with Stream, not with a
 * Realm query, so they see exactly what obterModelos returns.
 */
package br.com.alritor.speedbooster.repository;

import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;
import br.com.alritor.speedbooster.model.Modelo;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class ModeloRepository {

    public static void salvar(List<Modelo> modelo) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmScope -> {
            realmScope.copyToRealmOrUpdate(modelo);
        });
        realm.close();
    }

    public static List<Modelo> obterModelos() {
        List<Modelo> modelos = null;
        Realm realm = Realm.getDefaultInstance();
        final RealmResults<Modelo> temp = realm.where(Modelo.class).findAll();
        if (temp != null)
            modelos = realm.copyFromRealm(temp);
        realm.close();
        return modelos;
    }

    public static List<ListaGenericaDialog.IListaGenericaItem> obterModelosPorMarca(int id) {
        // Keeps models whose linked brand id equals id and sorts them by nome. The raw List cast
        // hands them out as dialog items without checking the element type at this point.
        return (List) Stream.of(obterModelos())
                .filter(modelo -> modelo.getMarcas().getId() == id)
                .sortBy(Modelo::getNome)
                .collect(Collectors.toList());
    }

    public static Modelo obterModelo(int id) {
        // findFirst gives an Optional, and get() throws when no model has that id, so callers get
        // no null.
        return Stream.of(obterModelos())
                .filter(mod -> mod.getId() == id).findFirst().get();
    }

    public static void removerTodosModelos(Integer[] ids) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(
                realmScope -> {
                    final RealmResults<Modelo> result =
                            realmScope.where(Modelo.class).not().in("id", ids).findAll();
                    result.deleteAllFromRealm();
                });
        realm.close();
    }
}
