/*
 * Builds a list of field predicates on one model class and tests every stored row against them
 * when a find method runs, under Realm.TRAVA.
 */
package io.realm;

import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's RealmQuery: conditions on a model's fields by name (a dotted name follows
 * links, e.g. "veiculo.id"), checked against the stored objects when a find method runs. The
 * results are the stored objects themselves.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> classe;
    private final List<Predicate<RealmObject>> condicoes = new ArrayList<>();
    private boolean negar;

    RealmQuery(Realm realm, Class<E> classe) {
        this.realm = realm;
        this.classe = classe;
    }

    public RealmQuery<E> equalTo(String campo, String valor) {
        Field[] caminho = caminho(campo);
        exigirTipo(caminho, campo, String.class);
        return adicionar(objeto -> iguais(valor(objeto, caminho), valor));
    }

    public RealmQuery<E> equalTo(String campo, Boolean valor) {
        Field[] caminho = caminho(campo);
        exigirTipo(caminho, campo, boolean.class, Boolean.class);
        return adicionar(objeto -> iguais(valor(objeto, caminho), valor));
    }

    public RealmQuery<E> equalTo(String campo, Long valor) {
        Field[] caminho = caminho(campo);
        exigirInteiro(caminho, campo);
        return adicionar(objeto -> iguais(valor(objeto, caminho), valor));
    }

    /**
     * Negates the condition that follows.
     */
    public RealmQuery<E> not() {
        negar = true;
        return this;
    }

    /**
     * The field equals one of the values (none, when the array is empty).
     */
    public RealmQuery<E> in(String campo, Integer[] valores) {
        Field[] caminho = caminho(campo);
        exigirInteiro(caminho, campo);
        Integer[] lista = valores == null ? new Integer[0] : valores.clone();
        return adicionar(objeto -> {
            Object atual = valor(objeto, caminho);
            for (Integer valor : lista)
                if (iguais(atual, valor))
                    return true;
            return false;
        });
    }

    public RealmResults<E> findAll() {
        // The results are a snapshot taken at this moment. Realm's RealmResults are live and
        // follow later changes to the store, and these never do.
        return new RealmResults<>(realm, classe, buscar());
    }

    /**
     * Ascending, nulls first; text in alphabetical order (accents and case only break ties).
     */
    public RealmResults<E> findAllSorted(String campo) {
        Field[] caminho = caminho(campo);
        Collator collator = Collator.getInstance(new Locale("pt", "BR"));
        Comparator<Object> ordem = (a, b) -> {
            if (a == null || b == null)
                return a == null ? (b == null ? 0 : -1) : 1;
            if (a instanceof String)
                return collator.compare(a, b);
            @SuppressWarnings("unchecked")
            Comparable<Object> comparavel = (Comparable<Object>) a;
            return comparavel.compareTo(b);
        };
        List<E> linhas;
        synchronized (Realm.TRAVA) {
            linhas = buscar();
            linhas.sort(Comparator.comparing(linha -> valor(linha, caminho), ordem));
        }
        return new RealmResults<>(realm, classe, linhas);
    }

    /**
     * The first stored object that matches, or null.
     */
    public E findFirst() {
        List<E> linhas = buscar();
        return linhas.isEmpty() ? null : linhas.get(0);
    }

    private RealmQuery<E> adicionar(Predicate<RealmObject> condicao) {
        condicoes.add(negar ? condicao.negate() : condicao);
        negar = false;
        return this;
    }

    private List<E> buscar() {
        realm.verificar();
        List<E> encontrados = new ArrayList<>();
        synchronized (Realm.TRAVA) {
            for (RealmObject linha : Realm.linhas(classe)) {
                boolean aceita = true;
                for (Predicate<RealmObject> condicao : condicoes)
                    aceita = aceita && condicao.test(linha);
                if (aceita)
                    encontrados.add(classe.cast(linha));
            }
        }
        return encontrados;
    }

    private Field[] caminho(String campo) {
        return caminho(classe, campo);
    }

    /**
     * The fields along a dotted name; every one but the last must be a link.
     */
    static Field[] caminho(Class<?> classe, String campo) {
        campoNaoVazio(campo);
        String[] partes = campo.split("\\.");
        Field[] caminho = new Field[partes.length];
        Class<?> atual = classe;
        for (int i = 0; i < partes.length; i++) {
            if (i > 0 && !RealmObject.class.isAssignableFrom(atual))
                throw new IllegalArgumentException("'" + partes[i - 1] + "' não é um link em '" + campo + "'.");
            caminho[i] = Realm.campo(atual, partes[i]);
            atual = caminho[i].getType();
        }
        return caminho;
    }

    /**
     * The value at the end of the path; null when a link on the way is null.
     */
    static Object valor(RealmObject objeto, Field[] caminho) {
        Object atual = objeto;
        for (Field campo : caminho) {
            if (atual == null)
                return null;
            atual = Realm.ler(campo, atual);
        }
        return atual;
    }

    private static void campoNaoVazio(String campo) {
        if (campo == null || campo.isEmpty())
            throw new IllegalArgumentException("Nome de campo vazio.");
    }

    private static boolean iguais(Object atual, Object valor) {
        if (atual == null || valor == null)
            return atual == valor;
        if (atual instanceof Number && valor instanceof Number)
            return ((Number) atual).longValue() == ((Number) valor).longValue();
        return atual.equals(valor);
    }

    private static void exigirTipo(Field[] caminho, String campo, Class<?>... tipos) {
        Class<?> tipo = caminho[caminho.length - 1].getType();
        for (Class<?> aceito : tipos)
            if (tipo == aceito)
                return;
        throw new IllegalArgumentException("O campo '" + campo + "' é " + tipo.getSimpleName() + ".");
    }

    static void exigirInteiro(Field[] caminho, String campo) {
        exigirTipo(caminho, campo, long.class, Long.class, int.class, Integer.class,
                short.class, Short.class, byte.class, Byte.class);
    }
}
