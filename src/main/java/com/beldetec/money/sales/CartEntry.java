/*
 * Holds one cart line as a mutable pair of an AppConstants product and an int quantity; neither
 * setter checks for null, zero or negative values.
 */
package com.beldetec.money.sales;

/**
 * One line of the store's cart: a product and how many of it.
 */
public class CartEntry {
    private AppConstants product;
    private int quantity;

    public AppConstants getProduct() {
        return product;
    }

    public void setProduct(AppConstants product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
