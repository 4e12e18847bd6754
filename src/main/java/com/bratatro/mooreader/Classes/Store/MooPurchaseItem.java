/*
 * Turns either a forever sales plan or a book into one shape, an id, a title and a price plus a
 * Type tag, so the payment screen can handle both alike. Only strings, an int and an enum are
 * stored, all serializable.
 */
package com.bratatro.mooreader.Classes.Store;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooForeverSalesPlan;

import java.io.Serializable;

/**
 * What the payment screen sells: a book or a forever sales plan. The values are copied, so the
 * item travels in fragment arguments.
 */
public class MooPurchaseItem implements Serializable {

    public enum Type {
        BOOK, FOREVER
    }

    private String bratatroId;
    private String title;
    private int price;
    private Type type;

    /**
     * Takes Object so one constructor serves both kinds; anything else, null included, throws
     * IllegalArgumentException, because instanceof is false for null.
     */
    public MooPurchaseItem(Object object) {
        if (object instanceof MooForeverSalesPlan) {
            MooForeverSalesPlan plan = (MooForeverSalesPlan) object;
            type = Type.FOREVER;
            bratatroId = plan.getSaleId();
            title = plan.getTitle();
            price = plan.getPrice();
        } else if (object instanceof MooBookItem) {
            MooBookItem book = (MooBookItem) object;
            type = Type.BOOK;
            bratatroId = book.BookID;
            title = book.BookTitle;
            // For a book the price comes from ShowPrice, while a plan gives its price through
            // getPrice.
            price = book.ShowPrice;
        } else {
            throw new IllegalArgumentException("Not a purchasable item: " + object);
        }
    }

    public String getBratatroId() {
        return bratatroId;
    }

    public String getTitle() {
        return title;
    }

    public int getPrice() {
        return price;
    }

    public Type getType() {
        return type;
    }
}
