/*
 * Empty view model for the device page; it holds no state.
 */
package com.quavetra.xf_app.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
