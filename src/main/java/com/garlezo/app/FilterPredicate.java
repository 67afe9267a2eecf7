/*
 * Raw java.util.function.Predicate over a Kotlin function: kind 0 delegates the test to ChipList
 * and any other kind to ListManager, each given the wrapped function and the tested value.
 */
package com.garlezo.app;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

public final class FilterPredicate implements Predicate {
    public final int kind;
    public final Function1 source;

    public FilterPredicate(int kind, Function1 source) {
        this.kind = kind;
        this.source = source;

    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0:
                return ChipList.invokePredicate(source, value);
            default:
                return ListManager.testPredicate(source, value);
        }
    }

}
