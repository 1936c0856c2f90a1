/*
 * Holds the figures of one report period. Every field except period is public and mutable, so
 * report code fills them directly. The boxed Long fields let null mean "nothing recorded". The
 * copy constructor gives an independent instance, because the Long values it shares are immutable.
 */
package com.beldetec.money.report;

/**
 * One period cell of a report. period is the period key (its start in ms); the amounts are in
 * cents and stay null until something is added, so empty cells can be told from zero ones.
 */
public class BudgetItem {

    public final long period;
    public Long amount;
    public Long income;
    public Long expense;
    public Long balance;
    public Long plannedIncome;
    public Long plannedExpense;
    public Long plannedBalance;

    public BudgetItem(long period) {
        this.period = period;
    }

    public BudgetItem(long period, Long amount) {
        this.period = period;
        this.amount = amount;
    }

    /**
     * balance and plannedBalance stay null here; this class never derives them from income and
     * expense.
     */
    public BudgetItem(long period, Long income, Long expense, Long plannedIncome, Long plannedExpense) {
        this.period = period;
        this.income = income;
        this.expense = expense;
        this.plannedIncome = plannedIncome;
        this.plannedExpense = plannedExpense;
    }

    /**
     * Copies every field, so the copy can be added to without touching the source.
     */
    public BudgetItem(BudgetItem source) {
        this.period = source.period;
        this.amount = source.amount;
        this.income = source.income;
        this.expense = source.expense;
        this.balance = source.balance;
        this.plannedIncome = source.plannedIncome;
        this.plannedExpense = source.plannedExpense;
        this.plannedBalance = source.plannedBalance;
    }
}
