package com.zenteno.artisto.fragment.adapter;

/**
 * An adapter of items to pick from, which tells its Listener the item picked.
 */
public interface MediaPickerAdapter {

    interface Listener<T> {
        void onSelect(T item);
    }
}
