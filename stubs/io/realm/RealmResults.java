package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults: the stored objects a query found, as a read-only List, with
 * max and deleteAllFromRealm.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> classe;
    private final List<E> linhas;

    RealmResults(Realm realm, Class<E> classe, List<E> linhas) {
        this.realm = realm;
        this.classe = classe;
        this.linhas = new ArrayList<>(linhas);
    }

    @Override
    public E get(int posicao) {
        return linhas.get(posicao);
    }

    @Override
    public int size() {
        return linhas.size();
    }

    /**
     * The largest value of a numeric field (Long for whole numbers, Double otherwise), or null
     * when there is none.
     */
    public Number max(String campo) {
        realm.verificar();
        Field[] caminho = RealmQuery.caminho(classe, campo);
        Class<?> tipo = caminho[caminho.length - 1].getType();
        boolean decimal = tipo == double.class || tipo == Double.class || tipo == float.class || tipo == Float.class;
        if (!decimal)
            RealmQuery.exigirInteiro(caminho, campo);
        Number maior = null;
        synchronized (Realm.TRAVA) {
            for (E linha : linhas) {
                Number valor = (Number) RealmQuery.valor(linha, caminho);
                if (valor == null)
                    continue;
                if (decimal) {
                    if (maior == null || valor.doubleValue() > maior.doubleValue())
                        maior = valor.doubleValue();
                } else if (maior == null || valor.longValue() > maior.longValue()) {
                    maior = valor.longValue();
                }
            }
        }
        return maior;
    }

    /**
     * Deletes every object in these results from the store and empties the results.
     */
    public boolean deleteAllFromRealm() {
        realm.verificar();
        Realm.exigirTransacao();
        boolean havia = !linhas.isEmpty();
        Realm.apagar(linhas);
        linhas.clear();
        return havia;
    }
}
