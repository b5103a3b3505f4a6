package com.lanritor.movierentals;

/**
 * The order form of a title that can be bought.
 */
public class OrderForm {
}
