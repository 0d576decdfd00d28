package com.apptimize;

/**
 * Marks a setting that may stand under the same key more than once.
 */
interface DuplicateItem {
}
