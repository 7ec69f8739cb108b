/*
 * Keeps every model table in static, process-wide memory: init picks the folder, each transaction
 * snapshots the tables and field values so a failed one can be restored, and queries read the same
 * tables under TRAVA. Nothing is ever written to default.realm, unlike Realm, which keeps the data
 * on disk between runs.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm's class Realm (the native database can't be loaded on the JVM). One
 * in-memory object store per process, kept where Realm.init puts the default database (the
 * app's files folder): a table per model class, keyed by its @PrimaryKey field. Stored objects
 * are the "managed" ones handed out by queries; copyToRealmOrUpdate stores copies (linked objects
 * into their own tables) and copyFromRealm hands out detached copies. Writes need a write
 * transaction; a transaction that throws is rolled back.
 */
public class Realm {

    /**
     * Guards the tables; held for each read or write of the store.
     */
    static final Object TRAVA = new Object();

    /**
     * The write transaction: one thread at a time, as Realm's write lock.
     */
    private static final ReentrantLock ESCRITA = new ReentrantLock();

    private static final Map<Class<?>, List<Field>> CAMPOS = new HashMap<>();

    private static boolean iniciado;
    private static File arquivo;
    private static Map<Class<?>, List<RealmObject>> tabelas = new HashMap<>();

    // What the store held when the open transaction began, to roll it back.
    private static Map<Class<?>, List<RealmObject>> tabelasAntes;
    private static IdentityHashMap<RealmObject, Object[]> valoresAntes;

    private boolean fechado;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    /**
     * The default database is the file default.realm in the app's files folder: the same folder
     * finds the data stored before, another folder (a new install) starts empty.
     */
    public static void init(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context nulo.");
        File novo = new File(context.getFilesDir(), "default.realm");
        synchronized (TRAVA) {
            // Calling init again with the same folder keeps the tables, and a different folder
            // empties them. Realm reads the data back from the file instead, so here the data
            // lasts only as long as the process.
            if (!iniciado || !novo.equals(arquivo))
                tabelas = new HashMap<>();
            arquivo = novo;
            iniciado = true;
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (TRAVA) {
            if (!iniciado)
                throw new IllegalStateException("Chame Realm.init(Context) antes de usar o Realm.");
        }
        // Each call gives a new instance, and close marks only that one, unlike Realm, which hands
        // back a cached, reference-counted instance per thread.
        return new Realm();
    }

    public void close() {
        fechado = true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> classe) {
        verificar();
        return new RealmQuery<>(this, classe);
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null)
            throw new IllegalArgumentException("Transação nula.");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (ESCRITA.isHeldByCurrentThread())
                desfazer();
            throw e;
        }
    }

    public void beginTransaction() {
        verificar();
        if (ESCRITA.isHeldByCurrentThread())
            throw new IllegalStateException("O Realm já está numa transação de escrita.");
        ESCRITA.lock();
        synchronized (TRAVA) {
            tabelasAntes = new HashMap<>();
            valoresAntes = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> tabela : tabelas.entrySet()) {
                tabelasAntes.put(tabela.getKey(), new ArrayList<>(tabela.getValue()));
                for (RealmObject objeto : tabela.getValue()) {
                    List<Field> campos = campos(objeto.getClass());
                    Object[] valores = new Object[campos.size()];
                    for (int i = 0; i < valores.length; i++)
                        valores[i] = ler(campos.get(i), objeto);
                    valoresAntes.put(objeto, valores);
                }
            }
        }
    }

    public void commitTransaction() {
        verificar();
        exigirTransacao();
        synchronized (TRAVA) {
            tabelasAntes = null;
            valoresAntes = null;
        }
        ESCRITA.unlock();
    }

    private void desfazer() {
        synchronized (TRAVA) {
            tabelas = tabelasAntes;
            for (Map.Entry<RealmObject, Object[]> objeto : valoresAntes.entrySet()) {
                List<Field> campos = campos(objeto.getKey().getClass());
                for (int i = 0; i < campos.size(); i++)
                    escrever(campos.get(i), objeto.getKey(), objeto.getValue()[i]);
            }
            tabelasAntes = null;
            valoresAntes = null;
        }
        ESCRITA.unlock();
    }

    /**
     * Stores a copy of the object, or updates the stored one with the same primary key, and
     * returns the stored one. Linked objects are stored (or updated) in their own tables.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E objeto) {
        verificar();
        exigirTransacao();
        synchronized (TRAVA) {
            // The result is an instance of the model class itself, whereas Realm returns a
            // generated managed proxy subclass.
            return guardarRaiz(objeto, new IdentityHashMap<>());
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objetos) {
        verificar();
        exigirTransacao();
        List<E> guardados = new ArrayList<>();
        synchronized (TRAVA) {
            IdentityHashMap<RealmObject, RealmObject> copias = new IdentityHashMap<>();
            for (E objeto : objetos)
                guardados.add(guardarRaiz(objeto, copias));
        }
        return guardados;
    }

    /**
     * A detached deep copy of a stored object: changing it leaves the stored data alone.
     */
    public <E extends RealmObject> E copyFromRealm(E objeto) {
        verificar();
        synchronized (TRAVA) {
            return desanexarRaiz(objeto, new IdentityHashMap<>());
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objetos) {
        verificar();
        List<E> copias = new ArrayList<>();
        synchronized (TRAVA) {
            IdentityHashMap<RealmObject, RealmObject> feitas = new IdentityHashMap<>();
            for (E objeto : objetos)
                copias.add(desanexarRaiz(objeto, feitas));
        }
        return copias;
    }

    /**
     * Empties the class's table; links to its objects from other tables become null.
     */
    public void delete(Class<? extends RealmObject> classe) {
        verificar();
        exigirTransacao();
        synchronized (TRAVA) {
            apagar(new ArrayList<>(tabela(classe)));
        }
    }

    public void deleteAll() {
        verificar();
        exigirTransacao();
        synchronized (TRAVA) {
            // Objects taken out of the store stay readable and writable here, whereas in Realm a
            // deleted object becomes invalid and throws on access.
            tabelas.clear();
        }
    }

    /**
     * Only checks that this instance is open. Realm also throws when an instance is used on a
     * thread other than the one that opened it, and this stub never checks that.
     */
    void verificar() {
        if (fechado)
            throw new IllegalStateException("Esta instância do Realm já foi fechada.");
    }

    static void exigirTransacao() {
        if (!ESCRITA.isHeldByCurrentThread())
            throw new IllegalStateException("Só se altera o Realm dentro de uma transação de escrita.");
    }

    /**
     * A copy of the class's table, in insertion order.
     */
    static List<RealmObject> linhas(Class<?> classe) {
        synchronized (TRAVA) {
            return new ArrayList<>(tabela(classe));
        }
    }

    static boolean gerenciado(RealmObject objeto) {
        synchronized (TRAVA) {
            for (RealmObject linha : tabela(objeto.getClass()))
                if (linha == objeto)
                    return true;
            return false;
        }
    }

    /**
     * Removes the stored objects among these and sets every link to them to null, as Realm does.
     */
    static void apagar(Collection<? extends RealmObject> objetos) {
        exigirTransacao();
        synchronized (TRAVA) {
            Map<RealmObject, Boolean> apagados = new IdentityHashMap<>();
            for (RealmObject objeto : objetos) {
                List<RealmObject> tabela = tabela(objeto.getClass());
                for (int i = 0; i < tabela.size(); i++) {
                    if (tabela.get(i) == objeto) {
                        tabela.remove(i);
                        apagados.put(objeto, true);
                        break;
                    }
                }
            }
            if (apagados.isEmpty())
                return;
            for (List<RealmObject> tabela : tabelas.values())
                for (RealmObject linha : tabela)
                    for (Field campo : campos(linha.getClass()))
                        if (RealmObject.class.isAssignableFrom(campo.getType())) {
                            Object valor = ler(campo, linha);
                            if (valor != null && apagados.containsKey(valor))
                                escrever(campo, linha, null);
                        }
        }
    }

    /**
     * The fields Realm keeps: the model's own fields, neither static nor transient.
     */
    static List<Field> campos(Class<?> classe) {
        synchronized (CAMPOS) {
            List<Field> campos = CAMPOS.get(classe);
            if (campos == null) {
                campos = new ArrayList<>();
                for (Class<?> c = classe; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass())
                    for (Field campo : c.getDeclaredFields()) {
                        int modificadores = campo.getModifiers();
                        if (Modifier.isStatic(modificadores) || Modifier.isTransient(modificadores) || campo.isSynthetic())
                            continue;
                        campo.setAccessible(true);
                        campos.add(campo);
                    }
                campos = Collections.unmodifiableList(campos);
                CAMPOS.put(classe, campos);
            }
            return campos;
        }
    }

    static Field campo(Class<?> classe, String nome) {
        for (Field campo : campos(classe))
            if (campo.getName().equals(nome))
                return campo;
        throw new IllegalArgumentException("Campo '" + nome + "' não existe em " + classe.getSimpleName() + ".");
    }

    static Object ler(Field campo, Object objeto) {
        try {
            return campo.get(objeto);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void escrever(Field campo, Object objeto, Object valor) {
        try {
            campo.set(objeto, valor);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<RealmObject> tabela(Class<?> classe) {
        List<RealmObject> tabela = tabelas.get(classe);
        if (tabela == null) {
            tabela = new ArrayList<>();
            tabelas.put(classe, tabela);
        }
        return tabela;
    }

    private static Field chave(Class<?> classe) {
        for (Field campo : campos(classe))
            if (campo.isAnnotationPresent(PrimaryKey.class))
                return campo;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E guardarRaiz(E objeto, IdentityHashMap<RealmObject, RealmObject> copias) {
        if (objeto == null)
            throw new IllegalArgumentException("Objetos nulos não podem ser copiados para o Realm.");
        if (chave(objeto.getClass()) == null)
            throw new IllegalArgumentException(objeto.getClass().getSimpleName() + " não tem @PrimaryKey e não pode ser atualizado.");
        return (E) guardar(objeto, copias);
    }

    /**
     * The stored object for this one: itself when already stored, else the stored one with the
     * same key (updated) or a new one, given a copy of every field.
     */
    private static RealmObject guardar(RealmObject objeto, IdentityHashMap<RealmObject, RealmObject> copias) {
        if (gerenciado(objeto))
            return objeto;
        RealmObject guardado = copias.get(objeto);
        if (guardado != null)
            return guardado;

        List<RealmObject> tabela = tabela(objeto.getClass());
        Field chave = chave(objeto.getClass());
        if (chave != null) {
            Object valor = ler(chave, objeto);
            for (RealmObject linha : tabela)
                if (Objects.equals(ler(chave, linha), valor)) {
                    guardado = linha;
                    break;
                }
        }
        if (guardado == null) {
            guardado = instanciar(objeto.getClass());
            tabela.add(guardado);
        }
        copias.put(objeto, guardado);

        for (Field campo : campos(objeto.getClass())) {
            Object valor = ler(campo, objeto);
            if (valor instanceof RealmObject)
                valor = guardar((RealmObject) valor, copias);
            escrever(campo, guardado, copiarValor(valor));
        }
        return guardado;
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E desanexarRaiz(E objeto, IdentityHashMap<RealmObject, RealmObject> copias) {
        if (objeto == null || !gerenciado(objeto))
            throw new IllegalArgumentException("Só objetos guardados no Realm podem ser copiados dele.");
        return (E) desanexar(objeto, copias);
    }

    private static RealmObject desanexar(RealmObject objeto, IdentityHashMap<RealmObject, RealmObject> copias) {
        RealmObject copia = copias.get(objeto);
        if (copia != null)
            return copia;
        copia = instanciar(objeto.getClass());
        copias.put(objeto, copia);
        for (Field campo : campos(objeto.getClass())) {
            Object valor = ler(campo, objeto);
            if (valor instanceof RealmObject)
                valor = desanexar((RealmObject) valor, copias);
            escrever(campo, copia, copiarValor(valor));
        }
        return copia;
    }

    private static Object copiarValor(Object valor) {
        return valor instanceof Date ? new Date(((Date) valor).getTime()) : valor;
    }

    private static RealmObject instanciar(Class<? extends RealmObject> classe) {
        try {
            Constructor<? extends RealmObject> construtor = classe.getDeclaredConstructor();
            construtor.setAccessible(true);
            return construtor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(classe.getSimpleName() + " precisa de um construtor sem parâmetros.", e);
        }
    }
}
