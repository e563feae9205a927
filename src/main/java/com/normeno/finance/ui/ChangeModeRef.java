package com.normeno.finance.ui;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Bound reference to NormenoApp's local changeMode function.
// Raw Function1: javac refuses a parameterized Function1 beside the raw FunctionBase that
// FunctionReference implements, so invoke takes Object and casts.
final class ChangeModeRef extends FunctionReferenceImpl implements Function1 {
    final MutableState<Boolean> daily;
    final MutableState<String> reportPeriodName;

    ChangeModeRef(MutableState<Boolean> daily, MutableState<String> reportPeriodName) {
        // Arity 1 matches Function1<Boolean, Unit>. The signature ends in Z, a primitive boolean,
        // so the call unboxes the argument.
        super(1, Intrinsics.Kotlin.class, "changeMode",
                "NormenoApp$changeMode(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Z)V",
                0);
        this.daily = daily;
        this.reportPeriodName = reportPeriodName;
    }

    @Override
    public Object invoke(Object p1) {
        // p1 is auto-unboxed here, so a null argument throws NullPointerException.
        NormenoAppKt.NormenoApp$changeMode(daily, reportPeriodName, (Boolean) p1);
        return Unit.INSTANCE;
    }
}
