package ru.drasazo.ordermachine.model;

/**
 * The payment of an order.
 */
public class Payment {
}
