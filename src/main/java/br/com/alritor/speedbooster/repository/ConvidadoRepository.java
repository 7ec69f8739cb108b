/*
 * Stores, looks up and deletes Convidado records in the default Realm, with each call opening and
 * closing its own instance. Reads return detached copies or null when nothing matches, and novoId
 * derives the next id from the stored maximum, so it is meant to be called before salvar for a new
 * guest.
 */
package br.com.alritor.speedbooster.repository;

import br.com.alritor.speedbooster.model.Convidado;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class ConvidadoRepository {

    public static void salvar(Convidado convidado) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmScope -> {
            realmScope.copyToRealmOrUpdate(convidado);
        });
        realm.close();
    }

    /**
     * The whole list is upserted inside one transaction, so either all entries are written or none
     * are.
     */
    public static void salvar(List<Convidado> convidado) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmScope -> {
            realmScope.copyToRealmOrUpdate(convidado);
        });
        realm.close();
    }

    public static List<Convidado> obterConvidados() {
        List<Convidado> convidados = null;
        Realm realm = Realm.getDefaultInstance();
        final RealmResults<Convidado> convidadosRealm = realm.where(Convidado.class).findAll();
        // An empty table yields null rather than an empty list, so callers must check for null.
        if (convidadosRealm.size() > 0)
            convidados = realm.copyFromRealm(convidadosRealm);
        realm.close();
        return convidados;
    }

    public static Convidado obterConvidadoPorVeiculos(String veiculos) {
        Convidado convidados = null;
        Realm realm = Realm.getDefaultInstance();
        // Filters on the id field of the linked veiculo and keeps only the first match, or returns
        // null if none matches.
        final Convidado convidadosRealm = realm.where(Convidado.class).equalTo("veiculo.id", veiculos).findFirst();
        if (convidadosRealm != null)
            convidados = realm.copyFromRealm(convidadosRealm);
        realm.close();
        return convidados;
    }

    public static void remover(Convidado convidado) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmScope -> {
            // Only the id of the given object is used; the row is fetched again inside the
            // transaction and deleted there.
            Convidado temp = realmScope.where(Convidado.class).equalTo("id", Long.valueOf(convidado.getId())).findFirst();
            temp.deleteFromRealm();
        });
        realm.close();
    }

    public static int novoId() {
        Realm realm = Realm.getDefaultInstance();
        // Next id is the current maximum plus one, or 1 on an empty table; for stored ids 3 and 7
        // it returns 8.
        Number id = realm.where(Convidado.class).findAll().max("id");
        realm.close();
        return id == null ? 1 : id.intValue() + 1;
    }

}
