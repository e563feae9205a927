/*
 * Lets NormenoAppKt.NormenoApp$openRecord be passed wherever a one-argument function is expected.
 * The five state holders are captured once at construction and reused on every call. Each invoke
 * forwards them in constructor order along with the Editing argument, then returns Unit.
 */
package com.normeno.finance.ui;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Bound reference to NormenoApp's local openRecord function.
// Raw Function1: javac refuses a parameterized Function1 beside the raw FunctionBase that
// FunctionReference implements, so invoke takes Object and casts.
final class OpenRecordRef extends FunctionReferenceImpl implements Function1 {
    final MutableState<Boolean> showAllRecords;
    final MutableState<String> focusedEmployeePaymentId;
    final MutableState<String> pageName;
    final MutableState<String> focusedSaleId;
    final MutableState<Editing> editing;

    OpenRecordRef(MutableState<Boolean> showAllRecords, MutableState<String> focusedEmployeePaymentId,
            MutableState<String> pageName, MutableState<String> focusedSaleId, MutableState<Editing> editing) {
        // Arity 1 matches the single Editing argument of invoke. The signature string lists the
        // five state holders followed by Editing, the same order invoke passes them in.
        super(1, Intrinsics.Kotlin.class, "openRecord",
                "NormenoApp$openRecord(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/normeno/finance/ui/Editing;)V",
                0);
        this.showAllRecords = showAllRecords;
        this.focusedEmployeePaymentId = focusedEmployeePaymentId;
        this.pageName = pageName;
        this.focusedSaleId = focusedSaleId;
        this.editing = editing;
    }

    @Override
    public Object invoke(Object p1) {
        // A p1 that is not an Editing throws ClassCastException here, before openRecord runs.
        NormenoAppKt.NormenoApp$openRecord(
                showAllRecords,
                focusedEmployeePaymentId,
                pageName,
                focusedSaleId,
                editing,
                (Editing) p1);
        return Unit.INSTANCE;
    }
}
