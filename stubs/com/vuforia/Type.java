// Stand-in for Vuforia's Type: identifies a kind of tracker.
package com.vuforia;

public final class Type {
    Type() {
    }
}
