package com.normeno.finance.ui;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Bound reference to NormenoApp's local openSaleInPayments function.
// Raw Function1: javac refuses a parameterized Function1 beside the raw FunctionBase that
// FunctionReference implements, so invoke takes Object and casts.
final class OpenSaleRef extends FunctionReferenceImpl implements Function1 {
    final MutableState<String> focusedSaleId;
    final MutableState<String> pageName;

    OpenSaleRef(MutableState<String> focusedSaleId, MutableState<String> pageName) {
        // Arity 1 matches Function1<String, Unit>. The name and signature must stay in step with
        // openSaleInPayments, which takes the captured states first and the sale id last.
        super(1, Intrinsics.Kotlin.class, "openSaleInPayments",
                "NormenoApp$openSaleInPayments(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;)V",
                0);
        this.focusedSaleId = focusedSaleId;
        this.pageName = pageName;
    }

    @Override
    public Object invoke(Object p1) {
        // Argument order follows the signature string.
        NormenoAppKt.NormenoApp$openSaleInPayments(focusedSaleId, pageName, (String) p1);
        return Unit.INSTANCE;
    }
}
