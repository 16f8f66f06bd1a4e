/*
 * Single-method callback; implementers receive onFavoriteEmptyNotify.
 */
package com.obritor.obritor.util;

public interface FavEmptyListener {
    void onFavoriteEmptyNotify();
}
