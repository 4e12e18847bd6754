package com.bratatro.mooreader.CustomViews;

/**
 * Lets a layout manager report a position for a fling velocity and a fixed scroll position.
 */
public interface ISnappyLayoutManager {
    int getPositionForVelocity(int velocityX, int velocityY);
    int getFixScrollPos();
}
