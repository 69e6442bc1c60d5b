/*
 * Reference-counting contract a bitmap holder exposes so a pool can decide reuse.
 */
package ru.pelraro.uikit.view;

public interface ReusableBitmap {

    void setIsCached(boolean isCached);

    void setIsDisplayed(boolean isDisplayed);

    boolean canBeReused();

}
