/*
 * Single-method callback with no arguments, to be invoked on a reload click.
 */
package com.bratatro.mooreader.Interface;

public interface ReloadClickListener {
    void onReloadClick();
}
