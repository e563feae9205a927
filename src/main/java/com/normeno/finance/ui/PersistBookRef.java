package com.normeno.finance.ui;

import androidx.compose.runtime.MutableState;

import com.normeno.finance.domain.FinanceBook;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Bound reference to NormenoApp's local persist function.
// Raw Function1: javac refuses a parameterized Function1 beside the raw FunctionBase that
// FunctionReference implements, so invoke takes Object and casts.
final class PersistBookRef extends FunctionReferenceImpl implements Function1 {
    final FinanceBook book;
    final Function1<FinanceBook, Unit> onBookChange;
    final MutableState<FinanceBook> pendingSave;

    @SuppressWarnings("unchecked")
    PersistBookRef(FinanceBook book, Function1<? super FinanceBook, Unit> onBookChange,
            MutableState<FinanceBook> pendingSave) {
        // Arity 1 must match Function1. The name and signature identify the target for reflection
        // and equality checks, so change them together with the persist function's parameter list.
        super(1, Intrinsics.Kotlin.class, "persist",
                "NormenoApp$persist(Lcom/normeno/finance/domain/FinanceBook;Lkotlin/jvm/functions/Function1;Landroidx/compose/runtime/MutableState;Lcom/normeno/finance/domain/FinanceBook;)V",
                0);
        this.book = book;
        // Unchecked but sound: invoke only ever passes a FinanceBook in.
        this.onBookChange = (Function1<FinanceBook, Unit>) onBookChange;
        this.pendingSave = pendingSave;
    }

    @Override
    public Object invoke(Object p1) {
        NormenoAppKt.NormenoApp$persist(book, onBookChange, pendingSave, (FinanceBook) p1);
        return Unit.INSTANCE;
    }
}
