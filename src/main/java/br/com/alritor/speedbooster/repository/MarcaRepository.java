/*
 * Saves, lists and prunes Marca records in the default Realm, opening and closing an instance on
 * each call. The listing is sorted by nome and detached from Realm, and pruning keeps only the ids
 * supplied.
 */
package br.com.alritor.speedbooster.repository;

import br.com.alritor.speedbooster.model.Marca;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class MarcaRepository {

    public static void salvar(List<Marca> marca) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmScope -> {
            realmScope.copyToRealmOrUpdate(marca);
        });
        realm.close();
    }

    public static List<Marca> obterMarcas() {
        List<Marca> marcas = null;
        Realm realm = Realm.getDefaultInstance();
        final RealmResults<Marca> temp = realm.where(Marca.class).findAllSorted("nome");
        if (temp != null)
            marcas = realm.copyFromRealm(temp);
        realm.close();
        return marcas;
    }

    public static void removerTodasMarcas(Integer[] ids) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(
                realmScope -> {
                    final RealmResults<Marca> result =
                            realmScope.where(Marca.class).not().in("id", ids).findAll();
                    result.deleteAllFromRealm();
                });
        realm.close();
    }

}
