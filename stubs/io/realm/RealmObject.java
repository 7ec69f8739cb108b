package io.realm;

/**
 * Stand-in for Realm's RealmObject (skeleton; the Realm stand-in fills it in).
 */
public abstract class RealmObject {
}
