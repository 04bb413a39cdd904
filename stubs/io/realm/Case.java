// Stand-in for Realm's Case: string matching mode of queries.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
