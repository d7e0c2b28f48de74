/*
 * Receives the text a user submits from a search popup.
 */
package com.wellanix.libs.appmonster.utils;

public interface IPopupSearcher {
    void search(String query);
}
