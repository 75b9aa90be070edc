/*
 * Plain holder for one section of the friend list.
 */
package com.calroria.util;

import java.util.ArrayList;
import java.util.List;

/** A titled section of the friend list; a null title shows no header text. */
public class ContactGroup {
    public String title;
    /**
     * The list starts empty, so rows can be added without a null check.
     */
    public List<Contact> contacts = new ArrayList<Contact>();
}
