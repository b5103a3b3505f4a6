package com.lanritor.movierentals;

/**
 * How a title variation is bought.
 */
public enum PurchaseType {
}
