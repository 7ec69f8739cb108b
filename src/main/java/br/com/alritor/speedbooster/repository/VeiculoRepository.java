/*
 * Stores and reads Veiculo records in the default Realm database, with each static method opening
 * its own Realm instance and closing it before returning. Most readers return detached copies made
 * with copyFromRealm, so callers can use the results after the instance closes. List readers
 * return null rather than an empty list when nothing matches. salvar clears the atual flag on
 * every stored row through reiniciarPadrao before writing the given vehicle. A vehicle is removed
 * either by a hard delete in remover or by the soft mark in removerEmFalha, which obterVeiculos
 * filters out and veiculosRemovidosOffline collects.
 */
package br.com.alritor.speedbooster.repository;

import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.model.VeiculoWeb;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class VeiculoRepository {

    /**
     * Looks up by the id field and returns only whether a match exists, so nothing is copied out
     * before the instance closes.
     */
    public static boolean existeVeiculo(Veiculo veiculo) {
        Realm realm = Realm.getDefaultInstance();
        Veiculo temp = realm.where(Veiculo.class).equalTo("id", veiculo.getId()).findFirst();
        realm.close();
        return temp != null;
    }

    /**
     * Inserts or replaces the vehicle by primary key in one transaction. Unlike salvar, it leaves
     * the atual flag on other stored vehicles untouched.
     */
    public static void salvarConvidado(Veiculo veiculo) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(transacao -> {
            RealmResults<Veiculo> temp = transacao.where(Veiculo.class).findAll();
            // the first stored vehicle becomes the current one
            if (temp == null || temp.isEmpty()) {
                veiculo.setAtual(true);
            }
            transacao.copyToRealmOrUpdate(veiculo);
        });
        realm.close();
    }

    public static void removerConvidado() {
        Realm realm = Realm.getDefaultInstance();
        // Deletes every row flagged convidado in a single transaction. When no row matches,
        // nothing is deleted.
        realm.executeTransaction(transacao -> transacao.where(Veiculo.class).equalTo("convidado", true).findAll().deleteAllFromRealm());
        realm.close();
    }

    public static List<Veiculo> obterVeiculos() {
        List<Veiculo> veiculos = null;
        Realm realm = Realm.getDefaultInstance();

        // Rows soft-removed with removido true are left out, so a vehicle passed to removerEmFalha
        // disappears from this list.
        RealmResults<Veiculo> veiculosRealm = realm.where(Veiculo.class).equalTo("removido", false).findAll();
        if (veiculosRealm.size() > 0) {
            veiculos = realm.copyFromRealm(veiculosRealm);
        }

        realm.close();

        return veiculos;
    }

    public static List<Veiculo> obterMeusVeiculos() {
        List<Veiculo> veiculos = null;
        Realm realm = Realm.getDefaultInstance();

        // The only filter is convidado false, so rows marked removido are still included here.
        RealmResults<Veiculo> veiculosRealm = realm.where(Veiculo.class).equalTo("convidado", false).findAll();
        if (veiculosRealm.size() > 0) {
            veiculos = realm.copyFromRealm(veiculosRealm);
        }

        realm.close();

        return veiculos;
    }

    /**
     * Returns a detached copy of the row with this id, or null when none is stored.
     */
    public static Veiculo obterVeiculo(String id) {
        Veiculo veiculo = null;
        Realm realm = Realm.getDefaultInstance();

        Veiculo veiculoRealm = realm.where(Veiculo.class).equalTo("id", id).findFirst();
        if (veiculoRealm != null) {
            veiculo = realm.copyFromRealm(veiculoRealm);
        }

        realm.close();

        return veiculo;
    }

    public static Veiculo obterVeiculoAtual() {
        Veiculo veiculo = null;
        Realm realm = Realm.getDefaultInstance();

        // Both conditions must hold, so a vehicle that is current but soft-removed yields null.
        Veiculo veiculoRealm = realm.where(Veiculo.class).equalTo("removido", false).equalTo("atual", true).findFirst();
        if (veiculoRealm != null) {
            veiculo = realm.copyFromRealm(veiculoRealm);
        }

        realm.close();

        return veiculo;
    }

    /**
     * Hard-deletes the stored row that has the same id as the given vehicle, inside a transaction.
     */
    public static void remover(Veiculo veiculo) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(transacao -> {
            Veiculo temp = transacao.where(Veiculo.class).equalTo("id", veiculo.getId()).findFirst();
            temp.deleteFromRealm();
        });
        realm.close();
    }

    public static Veiculo atualizarVeiculoPadrao() {
        Veiculo veiculo = null;
        Realm realm = Realm.getDefaultInstance();

        // Takes the first row not removed. salvar then makes it the only current vehicle.
        Veiculo veiculoRealm = realm.where(Veiculo.class).equalTo("removido", false).findFirst();
        if (veiculoRealm != null) {
            // The detached copy is edited and handed to salvar, which writes it back over the
            // stored row by primary key.
            veiculo = realm.copyFromRealm(veiculoRealm);
            veiculo.setAtual(true);
            salvar(veiculo);
        }

        realm.close();

        return veiculo;
    }

    public static void salvar(Veiculo veiculo) {
        // reiniciarPadrao commits its own transaction first, so every row has atual false before
        // this write. A vehicle saved with atual true therefore ends up as the only current one.
        reiniciarPadrao();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(transacao -> {
            transacao.copyToRealmOrUpdate(veiculo);
        });

        realm.close();
    }

    private static void reiniciarPadrao() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(transacao -> {
            // All rows are visited, including convidado and removido ones, so none keeps the flag.
            RealmResults<Veiculo> lista = transacao.where(Veiculo.class).findAll();
            if (lista != null && lista.size() > 0) {
                for (Veiculo veiculo : lista) {
                    veiculo.setAtual(false);
                }

                transacao.copyToRealmOrUpdate(lista);
            }
        });

        realm.close();
    }

    /**
     * Soft removal keeps the row stored with removido true and atual false, so obterVeiculos and
     * obterVeiculoAtual skip it while veiculosRemovidosOffline returns it.
     */
    public static void removerEmFalha(Veiculo veiculo) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(transacao -> {
            veiculo.setRemovido(true);
            veiculo.setAtual(false);
            transacao.copyToRealmOrUpdate(veiculo);
        });
        realm.close();
    }

    public static Veiculo veiculoOffline() {
        Realm realm = Realm.getDefaultInstance();
        // Returns the managed object itself rather than a detached copy like the other readers, or
        // null when no row is flagged offline.
        return realm.where(Veiculo.class).equalTo("offline", true).findFirst();
    }

    public static List<VeiculoWeb> veiculosRemovidosOffline() {
        Realm realm = Realm.getDefaultInstance();
        List<VeiculoWeb> veiculos = new ArrayList<>();

        // Each soft-removed row is copied out and converted with VeiculoWeb.parse. When none are
        // found the result is an empty list, not null.
        RealmResults<Veiculo> veiculoRealm = realm.where(Veiculo.class).equalTo("removido", true).findAll();
        if (veiculoRealm != null) {
            for (Veiculo veiculo : veiculoRealm) {
                Veiculo temp = realm.copyFromRealm(veiculo);
                veiculos.add(VeiculoWeb.parse(temp));
            }
        }

        realm.close();

        return veiculos;
    }
}
