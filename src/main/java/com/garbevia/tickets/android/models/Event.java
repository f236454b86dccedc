/*
 * Plain data holder with three public, mutable String fields.
 */
package com.garbevia.tickets.android.models;

public class Event
{
    public String id;
    public String name;
    public String tag;
}
