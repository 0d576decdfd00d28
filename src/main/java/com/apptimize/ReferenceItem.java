/*
 * Lets callers read an item's reference record without knowing the item's concrete type.
 */
package com.apptimize;

/**
 * An item that refers to another item by its key.
 */
interface ReferenceItem {
    ReferenceRecord getReference();
}
