/*
 * Declares the two navigation callbacks a main screen offers, to its main and its receptions
 * fragments.
 */
package ru.jalnezo.simedpatientcommon;

public interface IMainActivity {
    void goToMainFragment();

    void goToReceptionsFragment();

}
